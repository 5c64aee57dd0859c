/*
 * Entry points that instrumented bytecode calls on method entry, exit and exception handling, on
 * net I/O, and on continuation and virtual-thread switches. Each forwards the event with the
 * current thread's id to a native method. The entry, exit, filtered and exception hooks first
 * check instrumentationEnabled, so while it is false they return after one field read. The net
 * I/O, socket, continuation and virtual-thread hooks run regardless. Method ids arrive split into
 * two shorts and are rebuilt into one int before the native call.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.util.ClassIds;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.util.function.Supplier;

/**
 * Static hooks backed by native agent methods.
 */
@SuppressWarnings("unused")
public final class MethodHooks {

    /**
     * Gates the method hooks below; while false they return without touching the thread context.
     */
    static boolean instrumentationEnabled = false;
    static boolean filteredEnabled = false;

    /**
     * Attach state of the load side, set by Agent.applyAttachState.
     */
    static boolean loadAttached = false;

    static native void enterMethodLn(int methodId, short filterIndex, boolean excludeSubMethods, long threadId, boolean markRecursive, short eventType);

    static native void enterMethod(int methodId, short filterIndex, boolean excludeSubMethods, long threadId, boolean markRecursive);

    static native void exitMethod(int methodId, long threadId);

    static native void enterFilteredMethod(int methodId, short filterIndex, long threadId);

    static native void exitFilteredMethod(int methodId, long threadId);

    static native void exceptionHandlerMethod(int methodId, long threadId);

    static native void netIOMethod(boolean enter, long threadId);

    static native boolean setIgnoredForInstrumentation(boolean startFiltering, long threadId);

    static native void enterYieldContinuation(Object continuation, long threadId);

    static native ThreadContext exitYieldContinuation(Object continuation, long threadId);

    static native ThreadContext virtualThreadStart(Object continuation, long threadId);

    static native void virtualThreadEnd(long threadId);

    private MethodHooks() {
        //do not instantiate
    }

    public static boolean isInstrumentationEnabled() {
        return instrumentationEnabled;
    }

    public static void setInstrumentationEnabled(boolean instrumentationEnabled) {
        MethodHooks.instrumentationEnabled = instrumentationEnabled;
    }

    public static boolean isLoadAttached() {
        return loadAttached;
    }

    public static void setLoadAttached(boolean loadAttached) {
        MethodHooks.loadAttached = loadAttached;
    }

    public static boolean isFilteredEnabled() {
        return filteredEnabled;
    }

    public static void setFilteredEnabled(boolean filteredEnabled) {
        MethodHooks.filteredEnabled = filteredEnabled;
    }

    /**
     * The String field is looked up once and cached in callAgentField. A failure in either the
     * lookup or the write sets callAgentFieldFailed, so later calls skip reflection.
     * AllocationTracker.trackingEnabled is updated in every case.
     */
    static void setAllocationTracking(boolean enabled) {
        if (!callAgentFieldFailed) {
            try {
                if (callAgentField == null) {
                    // A missing field is wrapped in a RuntimeException so that it reaches the
                    // catch below.
                    PlatformSupport.getPlatformHelper().doPrivileged((Supplier<Object>) () -> {
                        try {
                            callAgentField = String.class.getDeclaredField(CALL_AGENT_FIELD_NAME);
                            Reflect.setAccessible(callAgentField, true);
                            return null;
                        } catch (NoSuchFieldException sfex) {
                            throw new RuntimeException(sfex);
                        }
                    });
                }
                // A null receiver requires a static field, so an instance field or a non-boolean
                // field throws here and disables later attempts.
                callAgentField.setBoolean(null, enabled);
            } catch (Exception ex) {
                callAgentFieldFailed = true;
            }
        }
        AllocationTracker.trackingEnabled = enabled;
    }

    static boolean isAllocationTracking() {
        return AllocationTracker.trackingEnabled;
    }

    @SuppressWarnings("unused")
    public static void setCurrentMethodId(short methodId) {
        if (instrumentationEnabled) {
            // The value waits in pendingDepth until enterMethodWithLine or
            // enterMethodWithLineAndInline takes it through takePendingDepth and passes it as the
            // event type.
            ThreadContext.currentContext().pendingDepth = methodId;
        }
    }

    public static void enterMethod2(short id1, short id2, short filter) {
        if (instrumentationEnabled) {
            // id1 is masked so that sign extension cannot overwrite the high half. For example,
            // id1 = -1 and id2 = 2 give 0x0002ffff = 131071, whereas without the mask the result
            // would be -1.
            enterMethod(id2 << 16 | (id1 & 0xffff), filter, true, currentThreadId(), false);
        }
    }

    @SuppressWarnings("unused")
    public static void enterMethod3(short id1, short id2) {
        if (instrumentationEnabled) {
            // Unlike enterMethod2 and enterFilteredMethod3, this variant and the ones below pass
            // (short)-1 as the filter index instead of a caller's value.
            enterMethod(id2 << 16 | (id1 & 0xffff), (short)-1, true, currentThreadId(), false);
        }
    }

    @SuppressWarnings("unused")
    public static void enterMethodNoLine(short id1, short id2) {
        if (instrumentationEnabled) {
            enterMethod(id2 << 16 | (id1 & 0xffff), (short)-1, false, currentThreadId(), false);
        }
    }

    public static void enterMethodWithNoInline(short id1, short id2) {
        if (instrumentationEnabled) {
            // Differs from enterMethodNoLine only in passing true for markRecursive.
            enterMethod(id2 << 16 | (id1 & 0xffff), (short)-1, false, currentThreadId(), true);
        }
    }

    @SuppressWarnings("unused")
    public static void enterMethodWithLine(short id1, short id2) {
        if (instrumentationEnabled) {
            // The context is fetched once so that the thread id and the pending value come from
            // the same context.
            ThreadContext currentContext = ThreadContext.currentContext();
            enterMethodLn(id2 << 16 | (id1 & 0xffff), (short)-1, false, currentContext.threadId, false, currentContext.takePendingDepth());
        }
    }

    public static void enterMethodWithLineAndInline(short id1, short id2) {
        if (instrumentationEnabled) {
            ThreadContext currentContext = ThreadContext.currentContext();
            enterMethodLn(id2 << 16 | (id1 & 0xffff), (short)-1, false, currentContext.threadId, true, currentContext.takePendingDepth());
        }
    }

    public static void enterFilteredMethod3(short id1, short id2, short filter) {
        if (instrumentationEnabled) {
            enterFilteredMethod(id2 << 16 | (id1 & 0xffff), filter, currentThreadId());
        }
    }

    public static void enterFilteredMethod2(short id1, short id2) {
        if (instrumentationEnabled) {
            enterFilteredMethod(id2 << 16 | (id1 & 0xffff), (short)-1, currentThreadId());
        }
    }

    public static void exitFilteredMethod2(short id1, short id2) {
        if (instrumentationEnabled) {
            exitFilteredMethod(id2 << 16 | (id1 & 0xffff), currentThreadId());
        }
    }

    public static void exitMethod2(short id1, short id2) {
        if (instrumentationEnabled) {
            exitMethod(id2 << 16 | (id1 & 0xffff), currentThreadId());
        }
    }

    public static void exceptionInMethod(short id1, short id2) {
        if (instrumentationEnabled) {
            exceptionHandlerMethod(id2 << 16 | (id1 & 0xffff), currentThreadId());
        }
    }

    public static void enterNetIO() {
        // Not gated by instrumentationEnabled, so net I/O boundaries are reported even while
        // method instrumentation is off.
        netIOMethod(true, currentThreadId());
    }

    public static void exitNetIO() {
        netIOMethod(false, currentThreadId());
    }

    public static void enterSocketRecording() {
        MonitorTracker.recordSleep(true);
    }

    public static void exitSocketRecording() {
        MonitorTracker.recordSleep(false);
    }

    public static long classId(Class clazz) {
        return ClassIds.idOf(clazz);
    }

    private static long currentThreadId() {
        return ThreadContext.currentContext().threadId;
    }

    public static boolean setIgnoredForInstrumentation2(boolean startFiltering) {
        return setIgnoredForInstrumentation(startFiltering, currentThreadId());
    }

    public static void enterYieldContinuation2(Object continuation) {
        ThreadContext context = ThreadContext.currentContextFor(false);
        enterYieldContinuation(continuation, context.threadId);
    }

    public static void exitYieldContinuation2(Object continuation) {
        ThreadContext context = ThreadContext.currentContextFor(false);
        // The ThreadContext returned by the native side becomes the delegate of the current
        // context.
        context.setDelegate(exitYieldContinuation(continuation, context.threadId));
    }

    public static void virtualThreadStarted(Object threadInstance) {
        ThreadContext context = ThreadContext.currentContextFor(true);
        // This is the only hook that calls currentContextFor with true; the native start returns
        // the context that the current one will delegate to.
        context.setDelegate(virtualThreadStart(threadInstance, context.threadId));
    }

    public static void virtualThreadEnded() {
        ThreadContext context = ThreadContext.currentContextFor(false);
        virtualThreadEnd(context.threadId);
    }

    /**
     * Cached handle to the String field named by CALL_AGENT_FIELD_NAME; it stays null until
     * setAllocationTracking first resolves it.
     */
    private static Field callAgentField;
    /**
     * Once true, it never resets, and setAllocationTracking stops touching the String field.
     */
    private static boolean callAgentFieldFailed = false;

    private static final String CALL_AGENT_FIELD_NAME = "jprofilerCallAgent";

    static {
        try {
            // A registration failure is printed and the class still initializes.
            NativeAgentMethods.register(MethodHooks.class, 22);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
