/*
 * Runs configured actions and interceptor probes around an intercepted method call. The
 * constructor sorts a trigger's action list into entry actions, exit actions and probe handlers,
 * and beforeCall, onReturn and onThrow replay them in that order. A per-thread depth counter can
 * limit this to the outermost call of a recursion. Nothing runs unless both the dispatcher's own
 * flag and the global TriggerManager flag are on. Any Throwable from an action or handler goes to
 * ProbeControl.reportError and does not reach the intercepted method.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.cache.CalleeBase;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.Interceptor;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe2.ProbeContext;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.actions.NoOpTrigger;
import com.torrenex.agent.actions.ProbeTrigger;
import com.torrenex.agent.actions.ThreadStatusTrigger;
import com.torrenex.agent.actions.TimerTrigger;
import com.torrenex.agent.actions.Trigger;
import com.torrenex.agent.util.CallCounter;

import java.util.ArrayList;
import java.util.List;

public class ActionDispatcher implements Interceptor {
	private Trigger[] entryActions;
	private Trigger[] exitActions;
	private CalleeBase[] handlers;
	private boolean ignoreRecursiveCalls;
	private boolean enabled;
	/**
	 * Per-thread nesting depth, with a fresh counter in each thread; it is read and changed only
	 * when ignoreRecursiveCalls is set.
	 */
	private ThreadLocal<CallCounter> callDepth = new ThreadLocal<CallCounter>() {
		protected CallCounter createCounter() {
			return new CallCounter();
		}

		@Override
		protected CallCounter initialValue() {
			return createCounter();
		}
	};

	public ActionDispatcher(List<Trigger> actions, boolean ignoreRecursiveCalls) {
		this.ignoreRecursiveCalls = ignoreRecursiveCalls;

		List<Trigger> entryActionList = new ArrayList<Trigger>();
		List<Trigger> exitActionList = new ArrayList<Trigger>();
		List<CalleeBase> handlerList = new ArrayList<CalleeBase>();
		// actions after a waitForFinish action run when the method exits
		boolean entry = true;
		// Sorts each action by kind and position: for example [A, waitForFinish, B] gives entry
		// [A] and exit [B]. Probe actions become handlers wherever they appear, and the
		// waitForFinish marker itself is not kept.
		for (Trigger action : actions) {
			if (action instanceof ProbeTrigger) {
				CalleeBase calleeProbe = ((ProbeTrigger)action).getProbe();
				if (calleeProbe != null) {
					handlerList.add(calleeProbe);
				}
			} else if (action instanceof NoOpTrigger) {
				entry = false;
			} else if (action instanceof ThreadStatusTrigger) {
				entryActionList.add(action);
				exitActionList.add(new TimerTrigger());
			} else {
				if (entry) {
					entryActionList.add(action);
				} else {
					exitActionList.add(action);
				}
			}
		}
		entryActions = entryActionList.toArray(new Trigger[entryActionList.size()]);
		exitActions = exitActionList.toArray(new Trigger[exitActionList.size()]);
		handlers = handlerList.toArray(new CalleeBase[handlerList.size()]);
	}

	/**
	 * Wraps a single callee probe, with no entry or exit actions.
	 */
	public ActionDispatcher(CalleeProbe callee, boolean ignoreRecursiveCalls) {
		this.ignoreRecursiveCalls = ignoreRecursiveCalls;
		handlers = new CalleeProbe[] { callee };
		entryActions = new Trigger[0];
		exitActions = new Trigger[0];
	}

	public void setEnabled(boolean active) {
		enabled = active;
	}

	@Override
	public void beforeCall(ProbeContext context, Object thisObject, Class sourceClass,
			String className, String methodName, String signature, Object[] args) {
		try {
			// The depth is counted before the enabled check, so entries and exits stay balanced
			// even if a flag changes while a call is in progress.
			if (!enterCall()) {
				return;
			}
			if (!enabled || !TriggerManager.enabled) {
				return;
			}
			for (Trigger action : entryActions) {
				action.execute();
			}
			// Handlers run after the entry actions here, and before the exit actions on return or
			// throw, so the exit side mirrors the entry side.
			for (CalleeBase handler : handlers) {
				handler.beforeCall(thisObject, sourceClass, className, methodName, signature, args);
			}
		} catch (Throwable t) {
			ProbeControl.reportError(t);
		}
	}

	@Override
	public void onReturn(ProbeContext context, Class sourceClass, String className,
			String methodName, String signature, Object returnResult) {
		try {
			if (!leaveCall()) {
				return;
			}
			if (!enabled || !TriggerManager.enabled) {
				return;
			}
			for (CalleeBase handler : handlers) {
				handler.onReturn(sourceClass, className, methodName, signature, returnResult);
			}
			for (Trigger action : exitActions) {
				action.execute();
			}
		} catch (Throwable t) {
			ProbeControl.reportError(t);
		}
	}

	@Override
	public void onThrow(ProbeContext context, Class sourceClass, String className, String methodName,
			String signature, Throwable throwable) {
		try {
			if (!leaveCall()) {
				return;
			}
			if (!enabled || !TriggerManager.enabled) {
				return;
			}
			for (CalleeBase handler : handlers) {
				handler.onThrow(sourceClass, className, methodName, signature, throwable);
			}
			for (Trigger action : exitActions) {
				action.execute();
			}
		} catch (Throwable t) {
			ProbeControl.reportError(t);
		}
	}

	// only the outermost call of a recursion counts when recursive calls are ignored
	private boolean leaveCall() {
		// With recursion a calling a calling a, the depth falls from 3 to 2, 1 and 0, so only the
		// last exit, the one of the outermost call, returns true.
		if (ignoreRecursiveCalls) {
			CallCounter counter = callDepth.get();
			counter.depth--;
			return counter.depth == 0;
		} else {
			return true;
		}
	}

	/**
	 * Mirrors leaveCall: the same recursion gives depths 1, 2 and 3, so only the first entry
	 * returns true. Each entry must be matched by exactly one onReturn or onThrow to bring the
	 * depth back to zero.
	 */
	private boolean enterCall() {
		if (ignoreRecursiveCalls) {
			CallCounter counter = callDepth.get();
			counter.depth++;
			return counter.depth == 1;
		} else {
			return true;
		}
	}

	@Override
	public InterceptionMethod[] openScope() {
		return null;
	}

	@Override
	public MetricBuilder getConfig() {
		return null;
	}
}
