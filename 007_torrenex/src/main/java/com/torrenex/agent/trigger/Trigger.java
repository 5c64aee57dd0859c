/*
 * Base class for triggers. It reads the enabled flag, group id and action list from a config node,
 * converts that action list to and from a stream, and leaves to each subclass, through
 * applyEnabled, what enabling means. Actions fire only while both the trigger's own flag and the
 * global TriggerManager flag are on, as isActive checks. Config elements are mapped by name to
 * action objects, and list order matters: subclasses split the list at the waitForFinish marker,
 * and actions after a sleep are attached to that sleep.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.io.PointerInput;
import com.torrenex.agent.io.PointerOutput;
import com.torrenex.agent.actions.DataExportAction;
import com.torrenex.agent.actions.DescriptionTrigger;
import com.torrenex.agent.actions.FlushAction;
import com.torrenex.agent.actions.GcTrigger;
import com.torrenex.agent.actions.HeapDumpTrigger;
import com.torrenex.agent.actions.HeapStatsTrigger;
import com.torrenex.agent.actions.MessageTrigger;
import com.torrenex.agent.actions.MonitorRecordingAction;
import com.torrenex.agent.actions.NoOpTrigger;
import com.torrenex.agent.actions.ProbeTrackingAction;
import com.torrenex.agent.actions.ProbeTrigger;
import com.torrenex.agent.actions.ProfilingSettingsTrigger;
import com.torrenex.agent.actions.SaveSnapshotAction;
import com.torrenex.agent.actions.ScriptAction;
import com.torrenex.agent.actions.ScriptTrigger;
import com.torrenex.agent.actions.SleepAction;
import com.torrenex.agent.actions.StackTraceTrigger;
import com.torrenex.agent.actions.StartCallTracerAction;
import com.torrenex.agent.actions.StartProbeRecordingAction;
import com.torrenex.agent.actions.StartRecordingAction;
import com.torrenex.agent.actions.StopRecordingAction;
import com.torrenex.agent.actions.ThreadStatusTrigger;
import com.torrenex.agent.actions.TimedDumpAction;
import com.torrenex.agent.util.ConfigKeys;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class Trigger {
	private String groupId = "";
	private boolean enabled;
	private List<com.torrenex.agent.actions.Trigger> actions = new ArrayList<com.torrenex.agent.actions.Trigger>();

	public static boolean readBooleanOption(ConfigNode config, String optionKey) {
		// True only for the exact string "true"; any other value, including null or "TRUE", gives
		// false.
		return Boolean.TRUE.toString().equals(config.getAttribute(optionKey));
	}

	/**
	 * Sets the flag directly rather than through setEnabled, so no subclass hook runs before the
	 * subclass is constructed.
	 */
	protected Trigger(ConfigNode config) throws IOException {
		enabled = readBooleanOption(config, "enabled");
		groupId = config.getAttribute("groupId");
		loadActions(ConfigKeys.findRequiredElement(config, "actions").getChildren());
	}

	/**
	 * Used when a trigger is built in code: enabled, an empty group id and no actions.
	 */
	protected Trigger() {
		enabled = true;
	}

	protected abstract void applyEnabled(boolean active);

	/**
	 * Stores the flag before calling the hook, so isActive is already up to date inside the hook.
	 */
	public void setEnabled(boolean active) {
		this.enabled = active;
		applyEnabled(active);
	}

	public boolean isActive() {
		return enabled && TriggerManager.enabled;
	}

	public String getGroupId() {
		return groupId;
	}

	public List<com.torrenex.agent.actions.Trigger> getActions() {
		return actions;
	}

	public void readActions(PointerInput in) throws IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		// Stream format, mirrored by writeActions: for each action a true flag, its class name and
		// its own data, then a false flag at the end. Actions are appended to any already in the
		// list.
		while (in.readBoolean()) {
			String className = in.readUTF();
			// The class is loaded by name and needs an accessible no-argument constructor; its
			// data is then read by prepare.
			com.torrenex.agent.actions.Trigger action = (com.torrenex.agent.actions.Trigger) Class.forName(className)
					.newInstance();
			action.prepare(in);
			actions.add(action);
		}
	}

	public void writeActions(PointerOutput out, int protocolVersion) throws IOException {
		for (com.torrenex.agent.actions.Trigger action : actions) {
			out.writeBoolean(true);
			out.writeUTF(action.getClass().getName());
			action.handleEvent(out, protocolVersion);
		}
		out.writeBoolean(false);
	}

	// non-background actions following a sleep action are attached to that sleep action
	private void loadActions(Vector actionNodes) {
		// Example: [sleep S, message M, background B, waitForFinish W, message N] gives top-level
		// [S, B, W, N], with M attached to S. A second sleep after S is attached to S unless it is
		// background, and then collects the actions after it.
		SleepAction lastSleep = null;
		for (int i = 0; i < actionNodes.size(); i++) {
			ConfigNode actionNode = (ConfigNode) actionNodes.get(i);
			com.torrenex.agent.actions.Trigger action = createAction(actionNode);
			if (action != null) {
				// The marker closes the current sleep group before the attach check, so the marker
				// and the actions after it stay top-level.
				if (action instanceof NoOpTrigger) {
					lastSleep = null;
				}
				if (lastSleep != null && !action.isBackground()) {
					lastSleep.addAction(action);
				} else {
					actions.add(action);
				}
				if (action instanceof SleepAction) {
					lastSleep = (SleepAction) action;
				}
			}
		}
	}

	/**
	 * Maps an element name to a new action; an unknown name gives null, which loadActions skips.
	 */
	private static com.torrenex.agent.actions.Trigger createAction(ConfigNode config) {
		String name = config.getName();
		if (name.equals("invokeInterceptor")) {
			return new ProbeTrigger(config);
		} else if (name.equals("printMessage")) {
			return new MessageTrigger(config);
		} else if (name.equals("printMethodInvocation")) {
			return new StackTraceTrigger(config);
		} else if (name.equals("runScript")) {
			return new ScriptAction(config);
		} else if (name.equals("runInterceptorScript")) {
			return new ScriptTrigger(config);
		} else if (name.equals("sleep")) {
			return new SleepAction(config);
		} else if (name.equals("waitForFinish")) {
			return new NoOpTrigger();
		} else if (name.equals("overrideThreadStatus")) {
			return new ThreadStatusTrigger(config);
		} else if (name.equals("addBookmark")) {
			return new DescriptionTrigger(config);
		} else if (name.equals("hprofHeapdump")) {
			return new HeapDumpTrigger(config);
		} else if (name.equals("saveSnapshot")) {
			return new SaveSnapshotAction(config);
		} else if (name.equals("triggerHeapdump")) {
			return new HeapStatsTrigger(config);
		} else if (name.equals("triggerThreadDump")) {
			return new GcTrigger();
		} else if (name.equals("startRecording")) {
			return new DataExportAction(config);
		} else if (name.equals("stopRecording")) {
			return new ProfilingSettingsTrigger(config);
		} else if (name.equals("startCallTracer")) {
			return new StartRecordingAction(config);
		} else if (name.equals("stopCallTracer")) {
			return new StopRecordingAction();
		} else if (name.equals("startMonitorRecording")) {
			return new MonitorRecordingAction(config);
		} else if (name.equals("stopMonitorRecording")) {
			return new FlushAction();
		} else if (name.equals("startProbeRecording")) {
			return new StartProbeRecordingAction(config);
		} else if (name.equals("stopProbeRecording")) {
			return new ProbeTrackingAction(config);
		} else if (name.equals("startProbeTracking")) {
			return new StartCallTracerAction(config);
		} else if (name.equals("stopProbeTracking")) {
			return new TimedDumpAction(config);
		}
		return null;
	}
}
