/*
 * Base for configured triggers: reads the enabled flag, an optional group ID and an ordered action
 * list from a configuration node, and can write that list to a binary stream and read it back.
 * Subclasses decide through applyEnabled what enabling means and when to run getActions(). A
 * trigger counts as active only while both its own flag and the global TriggerManager.enabled flag
 * are true. Action nodes are mapped to action objects by name, and the actions that follow a sleep
 * are nested into it.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.config.ConfigLookup;
import com.torrenex.agent.base.io.ExtendedDataOutput;
import com.torrenex.agent.base.io.PointerUtil;
import com.torrenex.agent.base.settings2.CallSettings;
import com.torrenex.agent.base.settings2.DataRecordSettings;
import com.torrenex.agent.base.settings2.DelayedTriggerAction;
import com.torrenex.agent.base.settings2.EventSettings;
import com.torrenex.agent.base.settings2.FinishHook;
import com.torrenex.agent.base.settings2.FlagSettings;
import com.torrenex.agent.base.settings2.GcAction;
import com.torrenex.agent.base.settings2.HeapDumpAction;
import com.torrenex.agent.base.settings2.MarkerAction;
import com.torrenex.agent.base.settings2.MessageAction;
import com.torrenex.agent.base.settings2.MethodTraceAction;
import com.torrenex.agent.base.settings2.NamedCallAction;
import com.torrenex.agent.base.settings2.NoOpAction;
import com.torrenex.agent.base.settings2.ObjectTrackingAction;
import com.torrenex.agent.base.settings2.ProbeResetAction;
import com.torrenex.agent.base.settings2.ProfilerDetachAction;
import com.torrenex.agent.base.settings2.ProfilerResetAction;
import com.torrenex.agent.base.settings2.ProfilingStartAction;
import com.torrenex.agent.base.settings2.RegexpFilterAction;
import com.torrenex.agent.base.settings2.ResetHook;
import com.torrenex.agent.base.settings2.ScriptAction;
import com.torrenex.agent.base.settings2.ScriptTriggerAction;
import com.torrenex.agent.base.settings2.SnapshotFileAction;
import com.torrenex.agent.base.settings2.ThresholdSettings;
import com.torrenex.agent.base.settings2.ThreadStatusAction;
import com.torrenex.agent.base.settings2.TriggerAction;
import com.torrenex.agent.base.settings2.TypedCallAction;
import com.torrenex.agent.base.settings2.VirtualThreadAction;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class Trigger {
  public final static boolean TRUE_VALUE = true;
  public final static boolean FALSE_VALUE = false;
  public final static String EMPTY_STRING = "";
  
  private boolean enabled;
  /**
   * getGroupId returns the empty string unless a groupId attribute was present, so all ungrouped
   * triggers share the empty ID.
   */
  private boolean groupIdEnabled;
  private String groupId = "";
  
  private List<TriggerAction> actions = new ArrayList<TriggerAction>();
  
  public static boolean getBooleanAttribute(ConfigNode configNode, String name, boolean defaultValue) {
    String value = configNode.getAttribute(name);
    if (value != null) {
      // When the attribute is present, only the exact lowercase string true yields true; True, yes
      // or 1 yield false.
      return Boolean.TRUE.toString().equals(value);
    }
    return defaultValue;
  }
  
  protected Trigger(ConfigNode configNode) throws IOException {
    enabled = getBooleanAttribute(configNode, "enabled", true);
    groupIdEnabled = configNode.getAttribute("groupId") != null;
    groupId = configNode.getString("groupId", "");
    
    ConfigNode actionsNode = ConfigLookup.findChild(configNode, "actions");
    if (actionsNode != null) {
      // isBlocking runs from the base constructor, before subclass field initialisers, so an
      // override must not depend on subclass fields.
      addActions(actionsNode.getChildren(), isBlocking());
    }
  }

  /**
   * Leaves the action list empty and the group ID unset, so getGroupId returns the empty string.
   */
  protected Trigger() {
    enabled = true;
  }

  protected abstract void applyEnabled(boolean enabled);
  
  /**
   * The flag is stored before the hook runs, so applyEnabled already sees isActive reflecting the
   * new value.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    applyEnabled(enabled);
  }

  public boolean isActive() {
    return enabled && TriggerManager.enabled;
  }

  public void reset() {
    // nop
  }

  protected boolean isBlocking() {
    return false;
  }

  public String getGroupId() {
    return groupIdEnabled ? groupId : EMPTY_STRING;
  }
  
  /**
   * Returns the live list, not a copy; ThresholdTrigger builds subList views over it.
   */
  public List<TriggerAction> getActions() {
    return actions;
  }
  
  /**
   * Reads the records that writeActions produces: a true flag, the action's class name, then the
   * action's own data, repeated until a false flag. Each class is created through its no-argument
   * constructor, and the actions read are appended to whatever the list already holds.
   */
  public void readActions(PointerUtil in) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
    while (in.readBoolean()) {
      TriggerAction action = (TriggerAction) Class.forName(in.readUTF()).newInstance();
      action.readHeader(in);
      actions.add(action);
    }
  }
  
  /**
   * Must stay in step with readActions. The version is handed to each action, and the trailing
   * false ends the list.
   */
  public void writeActions(ExtendedDataOutput out, int version) throws IOException {
    for (TriggerAction action : actions) {
      out.writeBoolean(true);
      out.writeUTF(action.getClass().getName());
      action.readRecord(out, version);
    }
    out.writeBoolean(false);
  }
  
  // actions following a delayed action are attached to it unless they run asynchronously
  private void addActions(Vector vector, boolean sync) {
    // Delayed action that currently collects the following actions; null when none does.
    DelayedTriggerAction placeholder = null;
    for (int i = 0; i < vector.size(); i++) {
      ConfigNode ra = (ConfigNode) vector.get(i);
      TriggerAction action = createAction(ra);
      if (action != null) {
        // A NoOpAction ends the nesting and is itself kept at the top level.
        if (action instanceof NoOpAction) {
          placeholder = null;
        }
        if ((placeholder != null) && !action.isAsync()) {
          placeholder.addAction(action);
        } else {
          actions.add(action);
        }
        // Example with sync false: the nodes sleep, printMessage, waitForFinish, runGc give the
        // top level [sleep(printMessage), NoOp, runGc]. A second sleep after the first is nested
        // into the first, then collects the actions after it. Asynchronous actions stay at the top
        // level throughout.
        if (!sync && action instanceof DelayedTriggerAction) {
          placeholder = (DelayedTriggerAction) action;
        }
      }
    }
  }
  
  /**
   * Returns null for unrecognised node names, and addActions then drops the node without notice.
   */
  private static TriggerAction createAction(ConfigNode configNode) {
    switch (configNode.getName()) {
    case "printMessage":
      return new MessageAction(configNode);
    case "printMethodInvocation":
      return new MethodTraceAction(configNode);
    case "runScript":
      return new ScriptAction(configNode);
    case "runInterceptorScript":
      return new ScriptTriggerAction(configNode);
    case "sleep":
      return new DelayedTriggerAction(configNode);
    case "waitForFinish":
      return new NoOpAction();
    case "overrideThreadStatus":
      return new ThreadStatusAction(configNode);
    case "addBookmark":
      return new MarkerAction(configNode);
    case "hprofHeapdump":
      return new HeapDumpAction(configNode);
    case "saveSnapshot":
      return new SnapshotFileAction(configNode);
    case "runGc":
      return new GcAction();
    case "monitorDump":
      return new ProfilerDetachAction();
    case "triggerHeapdump":
      return new ObjectTrackingAction(configNode);
    case "triggerThreadDump":
      return new VirtualThreadAction(configNode);
    case "triggerAllObjectsDump":
      return new ProbeResetAction(configNode);
    case "triggerMBeanSnapshot":
      return new RegexpFilterAction(configNode);
    case "markHeap":
      return new ProfilerResetAction();
    case "startRecording":
      return new FlagSettings(configNode);
    case "stopRecording":
      return new ProfilingStartAction(configNode);
    case "startCallTracer":
      return new DataRecordSettings(configNode);
    case "stopCallTracer":
      return new FinishHook();
    case "startMonitorRecording":
      return new ThresholdSettings(configNode);
    case "stopMonitorRecording":
      return new ResetHook();
    case "startProbeRecording":
      return new EventSettings(configNode);
    case "stopProbeRecording":
      return new NamedCallAction(configNode);
    case "startProbeTracking":
      return new CallSettings(configNode);
    case "stopProbeTracking":
      return new TypedCallAction(configNode);
    default:
      return null;
    }
  }
}
