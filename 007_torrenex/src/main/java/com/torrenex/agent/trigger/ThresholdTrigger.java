/*
 * Watches a sampled value fed in by ThresholdRegistry. It fires its above actions once the value
 * has stayed at or above the threshold for minimumTime, then its below actions once the value has
 * stayed below it for minimumBelowTime. After a below firing, a new above firing waits until
 * inhibitDuplicateTime has passed since then. Actions run on a new daemon thread, so the caller,
 * which holds the registry lock, is not held up.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.io.PointerInput;
import com.torrenex.agent.io.PointerOutput;
import com.torrenex.agent.actions.NoOpTrigger;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;
import java.util.List;

public class ThresholdTrigger extends Trigger {
	private int threshold;
	private long minimumTime;
	private long minimumBelowTime;
	private long inhibitDuplicateTime;
	private List<com.torrenex.agent.actions.Trigger> aboveActions;
	private List<com.torrenex.agent.actions.Trigger> belowActions;

	/**
	 * -1 marks a time as unset; active is true between an above firing and the matching below
	 * firing.
	 */
	private long lastTriggerTime = -1L;
	private long aboveStartTime = -1L;
	private long belowStartTime = -1L;
	private boolean active = false;

	public ThresholdTrigger(ConfigNode config) throws IOException {
		super(config);
		threshold = config.getInt("threshold");
		minimumTime = TriggerManager.toMillis(config.getInt("minimumTime"), config.getAttribute("minimumTimeUnit"));
		inhibitDuplicateTime = TriggerManager.toMillis(config.getInt("inhibitDuplicateTime"), config
				.getAttribute("inhibitDuplicateTimeUnit"));
		if (config.getBoolean("useBelowTime", false)) {
			minimumBelowTime = TriggerManager.toMillis(config.getInt("minimumBelowTime"),
					config.getAttribute("minimumBelowTimeUnit"));
		} else {
			minimumBelowTime = minimumTime;
		}
		splitActions();
	}

	// actions before a waitForFinish action fire above the threshold, the rest below it
	private void splitActions() {
		int waitIndex = findWaitIndex();
		if (waitIndex > -1) {
			// The lists are views of the action list: [A, B, waitForFinish, C] gives above [A, B]
			// and below [C]. Without the marker, belowActions is not assigned and stays null for a
			// new trigger.
			aboveActions = getActions().subList(0, waitIndex);
			belowActions = getActions().subList(waitIndex + 1, getActions().size());
		} else {
			aboveActions = getActions();
		}
	}

	@Override
	protected void applyEnabled(boolean active) {
	}

	public void onValue(int value, long now) {
		// Example with threshold 80, both minimum times 5000 and inhibit 60000. A value of 85 at
		// t=0 starts the above period, and 90 at t=5000 fires the above actions. Values of 70 at
		// t=6000 and t=11000 fire the below actions and record 11000. A new above period from
		// t=12000 cannot fire before t=71000.
		if (value >= threshold) {
			// A value back at or above the threshold restarts the below period, so the below time
			// must be continuous.
			belowStartTime = -1L;
			if (aboveStartTime == -1L) {
				aboveStartTime = now;
			}
			if (!active) {
				if (now - aboveStartTime >= minimumTime) {
					if (lastTriggerTime == -1L || now - lastTriggerTime >= inhibitDuplicateTime) {
						active = true;
						fireActions(aboveActions);
					}
				}
			}
		} else {
			if (active) {
				if (belowStartTime == -1L) {
					belowStartTime = now;
				}
				if (now - belowStartTime >= minimumBelowTime) {
					fireActions(belowActions);
					aboveStartTime = -1L;
					active = false;
					lastTriggerTime = now;
				}
			} else {
				// Likewise, a dip below the threshold while inactive restarts the above period.
				aboveStartTime = -1L;
			}
		}
	}

	private void fireActions(final List<com.torrenex.agent.actions.Trigger> actions) {
		// The state changes in onValue happen even when the trigger is inactive; only running the
		// actions is skipped.
		if (isActive() && actions != null && actions.size() > 0) {
			Thread executor = new Thread("_jprofiler_threshold_executor") {
				{
					setDaemon(true);
				}

				@Override
				public void run() {
					TriggerManager.runTriggers(actions);
				}
			};
			executor.start();
		}
	}

	private int findWaitIndex() {
		for (int i = 0; i < getActions().size(); i++) {
			if (getActions().get(i) instanceof NoOpTrigger) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void readActions(PointerInput in) throws IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		super.readActions(in);
		// Read in the order writeActions writes them, after the base class's action list, and the
		// split is redone for the new list.
		threshold = in.readInt();
		minimumTime = in.readLong();
		inhibitDuplicateTime = in.readLong();
		splitActions();
	}

	@Override
	public void writeActions(PointerOutput out, int protocolVersion) throws IOException {
		super.writeActions(out, protocolVersion);
		out.writeInt(threshold);
		out.writeLong(minimumTime);
		out.writeLong(inhibitDuplicateTime);
	}
}
