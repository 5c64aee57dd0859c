/*
 * Static entry points that instrumented code calls to report method entry, exit, exception
 * handling, network I/O phases, and virtual-thread and continuation events to native code. The
 * traceEnter, traceFilteredEnter, traceFilteredExit, traceExit, traceException and setThreadFlag
 * calls do nothing unless enabled is set. The net I/O, ignoring, setIgnored, yield and
 * virtual-thread methods always go through. The methods that reach native code resolve the current
 * ThreadContext and pass its threadId along, and the static initializer registers the natives
 * before any static method can run. setThreadFlag parks a site on the thread context, and the next
 * traceEnterLine or traceEnterLineAlt on that context takes it.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.util.ClassIds;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public final class MethodTracer {
	static boolean enabled = false;
	/**
	 * In this class it is only stored and returned by its accessors.
	 */
	static boolean lineNumbers = false;
	/**
	 * Cached reflective handle to the static flag field on String; setCallAgentFlag fills it on
	 * first use.
	 */
	private static Field callAgentField;
	private static boolean callAgentFailed = false;
	private static final String CALL_AGENT_NAME = "jprofilerCallAgent";

	private MethodTracer() {
	}

	public static boolean getEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		MethodTracer.enabled = enabled;
	}

	public static boolean getLineNumbers() {
		return lineNumbers;
	}

	public static void setLineNumbers(boolean lineNumbers) {
		MethodTracer.lineNumbers = lineNumbers;
	}

	/**
	 * Writes the flag into a static boolean field looked up by name on String, and always into
	 * AllocationTracker.trackingEnabled. The field is looked up once and cached. If the lookup or the write
	 * throws, callAgentFailed stays set and String is never touched again.
	 */
	static void setCallAgentFlag(boolean state) {
		if (!callAgentFailed) {
			try {
				if (callAgentField == null) {
					// The lookup runs in a privileged block, so the reflective access is checked
					// against this code's permissions rather than the instrumented caller's. A
					// missing field ends up in the catch below as an exception.
					AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
						public Object run() throws NoSuchFieldException {
							callAgentField = String.class.getDeclaredField(CALL_AGENT_NAME);
							Reflect.setAccessible(callAgentField, true);
							return null;
						}
					});
				}
				callAgentField.setBoolean(null, state);
			} catch (Exception e) {
				callAgentFailed = true;
			}
		}
		AllocationTracker.trackingEnabled = state;
	}

	static boolean getCallAgentFlag() {
		return AllocationTracker.trackingEnabled;
	}

	public static void setThreadFlag(short thisSite) {
		if (enabled) {
			ThreadContext manager = ThreadContext.currentContext();
			// The site stays parked here until traceEnterLine or traceEnterLineAlt takes it with
			// takePendingDepth.
			manager.pendingDepth = thisSite;
		}
	}

	public static void traceEnterWithSite(short thisMethodLo, short thisMethodHi, short thisSite) {
		if (enabled) {
			// Rebuilds the 32-bit method id from two shorts; the mask stops the low half's sign
			// extension from overwriting the high half. Example: lo = (short) 0x8001 and hi = 1
			// give 0x00010000 | 0x8001 = 0x00018001, whereas without the mask the result would be
			// 0xFFFF8001.
			int thisMethodId = (thisMethodHi << 16) | (thisMethodLo & 0xFFFF);
			long pThreadManager = currentThreadId();
			enterMethod(thisMethodId, thisSite, true, pThreadManager, false);
		}
	}

	public static void traceEnter(short thisMethodLo, short thisMethodHi) {
		if (enabled) {
			int thisMethodId = (thisMethodHi << 16) | (thisMethodLo & 0xFFFF);
			long pThreadManager = currentThreadId();
			// Same as traceEnterWithSite, but -1 is passed as the site.
			enterMethod(thisMethodId, (short) -1, true, pThreadManager, false);
		}
	}

	public static void traceEnterOnly(short thisMethodLo, short thisMethodHi) {
		if (enabled) {
			int thisMethodId = (thisMethodHi << 16) | (thisMethodLo & 0xFFFF);
			long pThreadManager = currentThreadId();
			// Passes false as the measure argument, unlike traceEnter.
			enterMethod(thisMethodId, (short) -1, false, pThreadManager, false);
		}
	}

	public static void traceEnterLast(short thisMethodLo, short thisMethodHi) {
		if (enabled) {
			int thisMethodId = (thisMethodHi << 16) | (thisMethodLo & 0xFFFF);
			long pThreadManager = currentThreadId();
			// Like traceEnterOnly, but with the saveThread argument set to true.
			enterMethod(thisMethodId, (short) -1, false, pThreadManager, true);
		}
	}

	public static void traceEnterLine(short thisMethodLo, short thisMethodHi) {
		if (enabled) {
			ThreadContext manager = ThreadContext.currentContext();
			int thisMethodId = (thisMethodHi << 16) | (thisMethodLo & 0xFFFF);
			// Reads the context once and uses its threadId directly instead of calling
			// currentThreadId. The pending site stored by setThreadFlag is forwarded as the last
			// argument.
			short pendingFlag = manager.takePendingDepth();
			enterMethodLn(thisMethodId, (short) -1, false, manager.threadId, false, pendingFlag);
		}
	}

	public static void traceEnterLineAlt(short thisMethodLo, short thisMethodHi) {
		if (enabled) {
			ThreadContext manager = ThreadContext.currentContext();
			int thisMethodId = (thisMethodHi << 16) | (thisMethodLo & 0xFFFF);
			short pendingFlag = manager.takePendingDepth();
			// Differs from traceEnterLine only in passing true as the save argument.
			enterMethodLn(thisMethodId, (short) -1, false, manager.threadId, true, pendingFlag);
		}
	}

	public static void traceFilteredEnter(short thisMethodLo, short thisMethodHi, short caller) {
		if (enabled) {
			int thisMethodId = (thisMethodHi << 16) | (thisMethodLo & 0xFFFF);
			long pThreadManager = currentThreadId();
			enterFilteredMethod(thisMethodId, caller, pThreadManager);
		}
	}

	public static void traceFilteredEnterSimple(short thisMethodLo, short thisMethodHi) {
		if (enabled) {
			int thisMethodId = (thisMethodHi << 16) | (thisMethodLo & 0xFFFF);
			long pThreadManager = currentThreadId();
			// Without a caller site, -1 is passed in its place.
			enterFilteredMethod(thisMethodId, (short) -1, pThreadManager);
		}
	}

	public static void traceFilteredExit(short thisMethodLo, short thisMethodHi) {
		if (enabled) {
			int thisMethodId = (thisMethodHi << 16) | (thisMethodLo & 0xFFFF);
			long pThreadManager = currentThreadId();
			exitFilteredMethod(thisMethodId, pThreadManager);
		}
	}

	public static void traceExit(short thisMethodLo, short thisMethodHi) {
		if (enabled) {
			int thisMethodId = (thisMethodHi << 16) | (thisMethodLo & 0xFFFF);
			long pThreadManager = currentThreadId();
			exitMethod(thisMethodId, pThreadManager);
		}
	}

	public static void traceException(short thisMethodLo, short thisMethodHi) {
		if (enabled) {
			int thisMethodId = (thisMethodHi << 16) | (thisMethodLo & 0xFFFF);
			long pThreadManager = currentThreadId();
			exceptionHandlerMethod(thisMethodId, pThreadManager);
		}
	}

	public static void traceNetIoStart() {
		// Not gated by enabled, so net I/O boundaries reach native code even while tracing is off.
		long pThreadManager = currentThreadId();
		netIOMethod(true, pThreadManager);
	}

	public static void traceNetIoEnd() {
		long pThreadManager = currentThreadId();
		netIOMethod(false, pThreadManager);
	}

	public static void enableIgnoring() {
		MonitorTracker.recordSleep(true);
	}

	public static void disableIgnoring() {
		MonitorTracker.recordSleep(false);
	}

	public static long getClassId(Class clazz) {
		return ClassIds.idOf(clazz);
	}

	private static long currentThreadId() {
		ThreadContext manager = ThreadContext.currentContext();
		return manager.threadId;
	}

	public static boolean setIgnored(boolean state) {
		return setIgnoredForInstrumentation(state, currentThreadId());
	}

	public static void onYieldEnter(Object scope) {
		ThreadContext manager = ThreadContext.currentContextFor(false);
		enterYieldContinuation(scope, manager.threadId);
	}

	public static void onYieldExit(Object scope) {
		ThreadContext manager = ThreadContext.currentContextFor(false);
		ThreadContext carrierManager = exitYieldContinuation(scope, manager.threadId);
		// Leaving a yield, native code hands back a context, and it is installed as this context's
		// delegate in the same way as in onVirtualThreadStart.
		manager.setDelegate(carrierManager);
	}

	public static void onVirtualThreadStart(Object vthread) {
		ThreadContext manager = ThreadContext.currentContextFor(true);
		ThreadContext carrierManager = virtualThreadStart(vthread, manager.threadId);
		manager.setDelegate(carrierManager);
	}

	public static void onVirtualThreadEnd() {
		ThreadContext manager = ThreadContext.currentContextFor(false);
		virtualThreadEnd(manager.threadId);
	}

	/**
	 * Native counterparts of the methods above; each takes the handle read from
	 * ThreadContext.threadId as pThreadManager.
	 */
	static native void enterMethodLn(int methodId, short thisSite, boolean measure, long pThreadManager, boolean save, short threadFlag);

	static native void enterMethod(int methodId, short thisSite, boolean measure, long pThreadManager, boolean saveThread);

	static native void exitMethod(int methodId, long pThreadManager);

	static native void enterFilteredMethod(int methodId, short thisSite, long pThreadManager);

	static native void exitFilteredMethod(int methodId, long pThreadManager);

	static native void exceptionHandlerMethod(int methodId, long pThreadManager);

	static native void netIOMethod(boolean start, long pThreadManager);

	static native boolean setIgnoredForInstrumentation(boolean state, long pThreadManager);

	static native void enterYieldContinuation(Object scope, long pThreadManager);

	static native ThreadContext exitYieldContinuation(Object scope, long pThreadManager);

	static native ThreadContext virtualThreadStart(Object vthread, long pThreadManager);

	static native void virtualThreadEnd(long pThreadManager);

	static {
		try {
			// The native library binds the natives of this set (the same as MethodHooks') by its id.
			NativeAgentMethods.register(MethodTracer.class, 22);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
