/*
 * Holds the global trigger state: the configured triggers, the interceptor registry used by method
 * triggers, and the enabled flag that Trigger.isActive and ActionDispatcher consult. load builds
 * triggers from the children of a configuration node, choosing the trigger kind by each child's
 * name. Method triggers resolve their methods to IDs and register listeners bound to their
 * dispatcher. fireJvmStop and setTriggerGroupEnabled work on the list from the last load, and they
 * do nothing until both a session is loaded and load has run.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.trigger.MethodIdentifier;
import com.torrenex.agent.trigger.TraceLog;
import com.torrenex.agent.base.config.ConfigLookup;
import com.torrenex.agent.base.config.MethodIdResolver;
import com.torrenex.agent.base.session.SessionLoader;
import com.torrenex.agent.base.interception2.InterceptorRegistry;
import com.torrenex.agent.base.interception2.MethodInterceptor;
import com.torrenex.agent.actions.Callback;
import com.torrenex.agent.base.settings2.TriggerAction;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.common.collections.IntMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jetbrains.annotations.Nullable;

public class TriggerManager {
  public static final InterceptorRegistry settings = new InterceptorRegistry();
  private static List<Trigger> triggers;
  public static boolean enabled = true;
  
  public static void reset() {
    settings.reset();
    ThresholdRegistry.reset();
    if (triggers != null) {
      for (Trigger trigger: triggers) {
        trigger.reset();
      }
    }
  }
  
  public static void load(@Nullable ConfigNode configNode, boolean passive) throws IOException {
    if (configNode != null) {
      TraceLog.init(configNode);
    }
    createTriggers(configNode, passive);
  }

  private static void createTriggers(@Nullable ConfigNode configNode, boolean passive) throws IOException {
    // Each call replaces the previous list. With a null node the list ends up empty, and the
    // interceptors registered before are left as they are.
    triggers = new ArrayList<Trigger>();
    HashIntMap<MethodInterceptor[]> methodTriggerIntMap = new HashIntMap<MethodInterceptor[]>();
    if (configNode != null) {
      Vector triggerList = configNode.getChildren();
      for (int i = 0; i < triggerList.size(); i++) {
        ConfigNode configNodeTrigger = (ConfigNode) triggerList.get(i);
        String event = configNodeTrigger.getName();
        Trigger trigger;
        if (event.equals("methodInvocation")) {
          trigger = createMethodTrigger(configNodeTrigger, methodTriggerIntMap);
        } else if (event.equals("timer")) {
          trigger = new TimerTrigger(configNodeTrigger);
        } else if (event.equals("oom")) {
          trigger = new OutOfMemoryTrigger(configNodeTrigger);
        } else if (event.equals("jvmStart")) {
          trigger = new JvmStartTrigger(configNodeTrigger, passive);
        } else if (event.equals("jvmStop")) {
          trigger = new JvmStopTrigger(configNodeTrigger);
        } else {
          // Names not handled above go to ThresholdRegistry, which returns null for anything but
          // cpuThreshold and heapThreshold.
          trigger = ThresholdRegistry.create(configNodeTrigger);
        }
        if (trigger == null) {
          System.err.println("JProfiler> unknown trigger event " + event);
          continue;
        }
        triggers.add(trigger);
      }
      // All method interceptors are swapped in at once, after every node has been read.
      settings.replaceInterceptors(methodTriggerIntMap);
    }
  }
  
  private static Trigger createMethodTrigger(ConfigNode configNodeTrigger, IntMap<MethodInterceptor[]> methodTriggerIntMap) throws IOException {
    MethodTrigger trigger = new MethodTrigger(configNodeTrigger);
    ConfigNode configNodeMethods = ConfigLookup.findChild(configNodeTrigger, "methods");
    if (configNodeMethods != null) {
      Vector methodList = configNodeMethods.getChildren();
      for (int i = 0; i < methodList.size(); i++) {
        ConfigNode configNodeMethod = (ConfigNode) methodList.get(i);
        MethodIdentifier cea = new MethodIdentifier(configNodeMethod);
        int methodid = MethodIdResolver.resolve(cea);
        // An ID of 0 is skipped; the trigger is still returned even if none of its methods got an
        // interceptor.
        if (methodid != 0) {
          InterceptorRegistry.addInterceptor(methodTriggerIntMap, methodid, new MethodEventListener(cea, trigger.getDispatcher()));
        }
      }
    }
    return trigger;
  }

  /**
   * Does nothing before a session was loaded or before load(). Runs passively, so
   * deferrable actions use executeDeferred.
   */
  public synchronized static void fireJvmStop() {
    if (!SessionLoader.loaded || (triggers == null)) {
      return;
    }
    for (Trigger trigger : triggers) {
      if (trigger instanceof JvmStopTrigger) {
        if (trigger.isActive()) {
          runActions(trigger.getActions(), true);
        }
      }
    }
  }

  public synchronized static void setTriggerGroupEnabled(boolean active, String groupId) {
    if (!SessionLoader.loaded || (triggers == null)) {
      return;
    }
    boolean groupFound = false;
    for (Trigger trigger : triggers) {
      // Ungrouped triggers report the empty string, so an empty groupId switches all of them. The
      // exception is thrown only when no trigger matched, and only after the early returns that
      // apply before load.
      if (trigger.getGroupId().equals(groupId)) {
        trigger.setEnabled(active);
        groupFound = true;
      }
    }
    if (!groupFound) {
      throw new IllegalArgumentException("No trigger with group ID " + groupId + " was found.");
    }
  }

  /**
   * Unit h multiplies by 3,600,000, m by 60,000, and any other unit, s included, by 1,000. Casting
   * first keeps large values from overflowing int; for example, 1000 h is 3,600,000,000 ms.
   */
  public static long toMillis(int value, String unit) {
    if (unit.equals("h")) {
      return (long)value * 60 * 60 * 1000;
    }
    if (unit.equals("m")) {
      return (long) value * 60 * 1000;
    }
    return (long)value * 1000;
  }

  /**
   * Runs the actions in list order. The first throwable ends the loop and is dropped, so the later
   * actions in the list do not run.
   */
  private static void runActions(List<TriggerAction> actions, boolean passive) {
    try {
      for (int i = 0; i < actions.size(); i++) {
        TriggerAction ra = actions.get(i);
        if (passive && ra instanceof Callback) {
          ((Callback)ra).executeDeferred();
        } else {
          ra.execute(false);
        }
      }
    } catch (Throwable e) {
      // ignore
    }
  }
  /**
   * Non-passive entry point: every action runs through execute(false).
   */
  public static void runAllActions(List<TriggerAction> actions) {
    runActions(actions, false);
  }
}
