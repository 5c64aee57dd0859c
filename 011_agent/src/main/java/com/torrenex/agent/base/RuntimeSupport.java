/*
 * Supplies the runtime services the agent calls through one object. In this class most of them are
 * inert defaults: isEnabled and isHotSpotAvailable answer false, getGcFlags is empty, dumpHeap
 * throws, and start and stop do nothing. The working parts are stack-frame searches on the current
 * thread, thread-local creation with an Initializer callback, privileged execution, and delegation
 * of string ids and thread ids to ProbeRegistry and ThreadIds.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.probe2.ProbeRegistry;

import java.lang.reflect.AccessibleObject;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class RuntimeSupport {
	public RuntimeSupport() {
	}

	public void makeAccessible(AccessibleObject ao, boolean b) {
		ao.setAccessible(b);
	}

	/**
	 * Does nothing in this class; callers get no effect from it.
	 */
	public void markIgnored(Class c, String name) {
	}

	/**
	 * Adapts the Supplier to a PrivilegedAction through a method reference, so the action's result
	 * or unchecked exception passes straight back to the caller.
	 */
	public <T> T doPrivileged(Supplier<T> action) {
		return AccessController.doPrivileged((PrivilegedAction<T>) action::get);
	}

	/**
	 * Behaves exactly like createThreadLocal: both return a new InitializingThreadLocal around the
	 * same initializer.
	 */
	public <T> ThreadLocal<T> createThreadLocal2(Initializer<T> initializer) {
		return new InitializingThreadLocal<T>(initializer);
	}

	public <T> ThreadLocal<T> createThreadLocal(Initializer<T> initializer) {
		return new InitializingThreadLocal<T>(initializer);
	}

	public boolean isEnabled() {
		return false;
	}

	/**
	 * The garbage collector options of the VM's command line that a heap dump reports.
	 */
	public List<String> getGcFlags() {
		return Collections.emptyList();
	}

	public boolean isHotSpotAvailable() {
		return false;
	}

	/**
	 * Only the heap dumpers (HotSpotHeapDumper and its subclass) write heap dumps.
	 */
	public void dumpHeap(String fileName, boolean live) throws Exception {
		throw new UnsupportedOperationException("no heap dumps");
	}

	public boolean isTracked(Thread thread) {
		return false;
	}

	/**
	 * Walks the current thread's whole stack trace, which also holds this method and its callers.
	 * Class and method must both match on the same frame.
	 */
	public boolean hasFrame(String className, String methodName) {
		for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
			if (ste.getClassName().equals(className) && ste.getMethodName().equals(methodName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Takes the two arrays as parallel pairs, so mustBeMethodNames needs at least as many entries
	 * as mustBeMethodClasses. The outer loop runs from the innermost frame outward, so the nearest
	 * matching frame decides the result, not the array order. For example, with pairs {A.run,
	 * B.call}, if B.call is nearer the top of the stack than A.run, the result is 1. Returns -1
	 * when no frame matches.
	 */
	public int findFrame(String[] mustBeMethodClasses, String[] mustBeMethodNames) {
		for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
			for (int i = 0; i < mustBeMethodClasses.length; i++) {
				if (ste.getClassName().equals(mustBeMethodClasses[i]) && ste.getMethodName().equals(mustBeMethodNames[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	public long getDefaultValue(String configKey, boolean observeExecutionTimes) {
		return 0;
	}

	/**
	 * Interns a string handed over by the native agent and returns its id.
	 */
	public long internString(String s, boolean complete) {
		// The complete flag is passed through as the mode argument of getIdForMode.
		return ProbeRegistry.getIdForMode(s, complete);
	}

	public long getThreadId(Thread t) {
		return ThreadIds.getThreadId(t);
	}

	public void start() {
	}

	public void stop() {
	}

	public interface Initializer<T> {
		T initialValue();
	}

	/**
	 * ThreadLocal calls initialValue on a thread's first get, and again after remove, so the
	 * Initializer runs once per thread per lifetime of the value.
	 */
	public static class InitializingThreadLocal<T> extends ThreadLocal<T> {
		private final Initializer<T> initializer;

		public InitializingThreadLocal(Initializer<T> initializer) {
			this.initializer = initializer;
		}

		@Override
		protected T initialValue() {
			return initializer.initialValue();
		}
	}
}
