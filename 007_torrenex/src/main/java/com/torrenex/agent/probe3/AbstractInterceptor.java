/*
 * Base for interceptors that turn intercepted calls into probe entries on a CalleeProbe engine.
 * The three callbacks do nothing by default. CallState counts re-entrant nesting and holds one
 * entry per call, while enterProbe and enterProbeAt dispatch an entry and, when its name matches a
 * chart prefix or an explicit index is given, start a call on the engine and hand it back.
 * isActive combines the probe's recording flag, this interceptor's enabled flag and the backend's
 * config flag. The print helpers dump call details to standard output.
 */
package com.torrenex.agent.probe3;

import com.torrenex.agent.core.InstrumentationHook;
import com.torrenex.agent.probe2.Arguments;
import com.torrenex.agent.probe2.Interceptor;
import com.torrenex.agent.probe2.ProbeContext;
import com.torrenex.agent.cache.HotspotRecorder;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.core.util.context.CallContext;

import java.util.Arrays;

public abstract class AbstractInterceptor extends AbstractProbe implements Interceptor {
	public static final String NO_CREATION_INFO = "<no creation info available>";
	protected static final Class[] EMPTY_CLASSES = new Class[0];
	protected static final Object[] EMPTY_ARGS = new Object[0];

	protected boolean enabled = false;

	/**
	 * Off until set to true; returning this lets the call be chained.
	 */
	public AbstractInterceptor setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	protected boolean isActive() {
		// getDebugger returns null while no engine is set, so setEngine must run before this is
		// called.
		return recording && enabled && getDebugger().getConfig();
	}

	protected void printEnter(String declaringClass, String methodName, String methodSignature, Object calledObject,
			Object[] callArguments) {
		System.out.println("annotation enter with ");
		System.out.println("  type " + getClass().getName());
		System.out.println("  declaringClass " + declaringClass);
		System.out.println("  methodName " + methodName);
		System.out.println("  methodSignature " + methodSignature);
		System.out.println("  object " + calledObject);
		System.out.println("  parameters " + Arrays.asList(callArguments));
		System.out.println();
	}

	protected void printExit(String declaringClass, String methodName, String methodSignature, Object returnValue) {
		System.out.println("annotation exit with ");
		System.out.println("  type " + getClass().getName());
		System.out.println("  declaringClass " + declaringClass);
		System.out.println("  methodName " + methodName);
		System.out.println("  methodSignature " + methodSignature);
		System.out.println("  return value " + returnValue);
		System.out.println();
	}

	protected void printExceptionExit(String declaringClass, String methodName, String methodSignature,
			Throwable throwable) {
		System.out.println("annotation exception exit with ");
		System.out.println("  type " + getClass().getName());
		System.out.println("  declaringClass " + declaringClass);
		System.out.println("  methodName " + methodName);
		System.out.println("  methodSignature " + methodSignature);
		System.out.println("  throwable " + throwable);
		System.out.println();
	}

	@Override
	public void beforeCall(ProbeContext pc, Object calledObject, Class callerClass, String callerClassName, String calleeMethodName, String calleeMethodSignature, Object[] callArguments)
			throws Throwable {

	}

	@Override
	public void onReturn(ProbeContext pc, Class callerClass, String callerClassName, String calleeMethodName, String calleeMethodSignature, Object returnValue) throws Throwable {

	}

	@Override
	public void onThrow(ProbeContext pc, Class callerClass, String callerClassName, String calleeMethodName, String calleeMethodSignature, Throwable throwable) throws Throwable {

	}

	protected void enterProbe(InstrumentationHook hook, BaseEntry template) {
		// An index of -1 means no fallback: if the name matches no prefix, no call is started.
		this.enterProbeAt(hook, template, -1);
	}

	protected boolean shouldTrace(int i) {
		return true;
	}

	protected void enterProbeAt(InstrumentationHook hook, BaseEntry template, int probeIndex) {
		if (template != null) {
			boolean dynamicName = false;
			// scriptProbe must be non-null here, so the subclass's getConfig has to return a
			// ChartDescriptor.
			int index = scriptProbe.indexOfPrefix(template.getName());
			// No prefix matched, so the caller's index is used instead and the name is marked
			// dynamic, which skips tracking below.
			if (index == -1) {
				index = probeIndex;
				dynamicName = true;
			}

			template.setOwner(this.engine);
			// shouldTrace defaults to true; an override returning false releases the template
			// instead of dispatching it, yet a call is still started below when the index is above
			// -1.
			if (shouldTrace(index)) {
				this.engine.dispatch(hook, template);
			} else {
				engine.release(template);
			}
			if (index > -1) {
				Tracker e = (Tracker) engine.startCallAt(hook, template, index, null);
				// Example: with prefixFor(index) "db." and entry name "db.query", the tracked key
				// is "query"; a dynamic name matched no prefix, so stripping one would be
				// meaningless.
				if (engine.isReady() && scriptProbe.isPersistent() && !dynamicName) {
					e.track(engine, template.getName().substring(scriptProbe.prefixFor(index).length()));
				}
				// The tracker goes back to the engine whether or not it was tracked.
				engine.accept(e);
			}
		}
	}

	protected boolean isRecording() {
		// Defaults to true, which makes CallState.exit clear the entry it returns.
		return true;
	}

	/**
	 * Per-call state that counts nesting, so only the outermost enter and exit act, and holds the
	 * entry built for that call.
	 */
	public static class CallState<T extends BaseEntry> extends BaseContext {
		public T entry;
		private int depth;
		public CallState(AbstractInterceptor abstractProbe) {
			super(abstractProbe);
		}

		public boolean enter() {
			// True only on the outermost entry, when depth moves from 0 to 1.
			return depth++ == 0;
		}

		public T exit(AbstractInterceptor probe) {
			// Example: enter, enter, exit, exit gives true, false, null, then the entry; an exit
			// at depth 0 returns null and leaves depth at 0.
			if (depth > 0 && --depth == 0) {
				BaseEntry oldEntry = entry;
				if (probe.isRecording()) {
					entry = null;
				}
				return (T) oldEntry;
			}

			return null;
		}

		public BaseEntry take() {
			// Returns and clears the entry regardless of depth.
			BaseEntry current = entry;
			entry = null;
			return current;
		}

		public void setEntry(T entry) {
			this.entry = entry;
		}
	}

	public HotspotRecorder.CreationInfoProvider createHandler() {
		return new HotspotRecorder.CreationInfoProvider() {
			public Arguments create(Object catalogEntry) {
				// The record is named by describe, so overriding describe changes the recorded
				// text.
				return engine.record(describe(catalogEntry), catalogEntry);
			}
		};
	}

	public String describe(Object catalogEntry) {
		return NO_CREATION_INFO;
	}

	public static class BaseContext extends CallContext {
		public final InstrumentationHook hook;

		protected BaseContext(AbstractInterceptor abstractProbe) {
			// The scope opens at construction, so the engine must be set before any CallState or
			// BaseContext is created.
			this.hook = abstractProbe.engine.getBackend().openScope();
		}
	}
}
