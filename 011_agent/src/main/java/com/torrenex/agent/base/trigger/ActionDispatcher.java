/*
 * Splits a trigger's action list into actions run on method entry, actions run on method exit, and
 * listeners, then runs them when instrumented methods are entered, return or throw. The
 * constructor sorts the actions once into three arrays. notifyInvocation runs the entry actions
 * before the listeners, while notifyReturn and notifyThrow run the listeners before the exit
 * actions. An optional per-thread depth counter lets only the outermost of nested or recursive
 * calls through. Nothing runs unless setEnabled(true) was called and the global
 * TriggerManager.enabled flag is set, and any throwable from an action or listener goes to
 * ProbeRegistry.handleThrowable.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.trigger.MethodIdentifier;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.settings2.HandlerAction;
import com.torrenex.agent.base.settings2.NoOpAction;
import com.torrenex.agent.base.settings2.ProfilerStopAction;
import com.torrenex.agent.base.settings2.ThreadStatusAction;
import com.torrenex.agent.base.settings2.TriggerAction;
import com.torrenex.agent.base.util.IdSequence;

import java.util.ArrayList;
import java.util.List;

public class ActionDispatcher {
  private TriggerAction[] immediateActions;
  private TriggerAction[] deferredActions;
  private InvocationListener[] listeners;
  
  /**
   * Per-thread nesting counter, read and changed only by enterDepth and exitDepth.
   */
  private ThreadLocal<IdSequence> depth = PlatformSupport.getPlatformHelper().createThreadLocal(IdSequence::new);
  private boolean trackDepth;
  /**
   * Starts false, so the dispatcher stays silent until setEnabled(true) is called.
   */
  private boolean enabled;

  public ActionDispatcher(List<TriggerAction> actions, boolean trackDepth) {
    this.trackDepth = trackDepth;
    List<TriggerAction> immediate = new ArrayList<TriggerAction>();
    List<TriggerAction> deferred = new ArrayList<TriggerAction>();
    List<InvocationListener> handlers = new ArrayList<InvocationListener>();
    // Flips to false at the first NoOpAction: plain actions before it run on entry, and those
    // after it run on exit. Example: A, NoOp, B gives entry [A] and exit [B], and the NoOpAction
    // itself is kept in neither array.
    boolean immediateMode = true;
    for (TriggerAction action : actions) {
      if (action instanceof HandlerAction) {
        InvocationListener handler = ((HandlerAction) action).getListener();
        if (handler != null) {
          handlers.add(handler);
        }
      } else if (action instanceof NoOpAction) {
        immediateMode = false;
      } else if (action instanceof ThreadStatusAction) {
        // if there is a global thread status deferred we have to revert it
        immediate.add(action);
        // A ThreadStatusAction runs on entry even when it comes after a NoOpAction, and each one
        // adds its own ProfilerStopAction to the exit list.
        deferred.add(new ProfilerStopAction());
      } else {
        if (immediateMode) {
          immediate.add(action);
        } else {
          deferred.add(action);
        }
      }
    }
    immediateActions = immediate.toArray(new TriggerAction[0]);
    deferredActions = deferred.toArray(new TriggerAction[0]);
    listeners = handlers.toArray(new InvocationListener[0]);
  }
  
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  
  public void notifyInvocation(Class klass, MethodIdentifier cea, Object object, Object[] args) {
    try {
      // The depth counter is updated before the enabled checks, so entry and exit counts stay
      // paired while the dispatcher is disabled.
      if (!enterDepth()) {
        return;
      }
      if (!enabled ||  !TriggerManager.enabled) {
        return;
      }
      // A throwing action ends this call's processing: the later actions and all listeners are
      // skipped, and the throwable goes to the catch below.
      for (TriggerAction action : immediateActions) {
        action.execute(true);
      }
      for (InvocationListener listener : listeners) {
        listener.onInvocation(klass, cea, object, args);
      }
    } catch (Throwable t) {
      ProbeRegistry.handleThrowable(t);
    }
  }

  public void notifyReturn(Class klass, MethodIdentifier cea, Object object) {
    try {
      if (!exitDepth()) {
        return;
      }
      if (!enabled ||  !TriggerManager.enabled) {
        return;
      }
      for (InvocationListener listener : listeners) {
        listener.onReturn(klass, cea, object);
      }
      for (TriggerAction action : deferredActions) {
        action.execute(true);
      }
    } catch (Throwable t) {
      ProbeRegistry.handleThrowable(t);
    }
  }

  public void notifyThrow(Class klass, MethodIdentifier cea, Throwable throwable) {
    try {
      if (!exitDepth()) {
        return;
      }
      if (!enabled ||  !TriggerManager.enabled) {
        return;
      }
      for (InvocationListener listener : listeners) {
        listener.onException(klass, cea, throwable);
      }
      for (TriggerAction action : deferredActions) {
        action.execute(true);
      }
    } catch (Throwable t) {
      ProbeRegistry.handleThrowable(t);
    }
  }

  private boolean exitDepth() {
    if (trackDepth) {
      IdSequence depthSequence = depth.get();
      depthSequence.value--;
      return depthSequence.value == 0;
    }
    return true;
  }
  
  /**
   * Example with depth tracking: a method that calls itself once sees counts 1, 2, 1, 0, so only
   * the first entry and the last exit return true.
   */
  private boolean enterDepth() {
    if (trackDepth) {
      IdSequence depthSequence = depth.get();
      depthSequence.value++;
      return depthSequence.value == 1;
    }
    return true;
  }
  
  public interface InvocationListener {
    void onInvocation(Class klass, MethodIdentifier cea, Object object, Object[] args);
    
    void onReturn(Class klass, MethodIdentifier cea, Object object);

    void onException(Class klass, MethodIdentifier cea, Throwable throwable);
  }
}
