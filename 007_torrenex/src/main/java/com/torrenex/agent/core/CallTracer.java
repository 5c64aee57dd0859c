package com.torrenex.agent.core;

import com.torrenex.agent.util.ClassRegistry;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

/**
 * Static utility class that provides entry points for recording trace events during profiling.
 * Most operations are guarded by a global enabled flag and delegate to native methods via JNI.
 */
public final class CallTracer
{
    /**
     * Whether tracing is currently enabled.
     *
     * @see CallTracer#setEnabled(boolean)
     */
    private static boolean enabled = false;
    /**
     * Returns whether tracing is currently enabled.
     *
     * @return {@code true} if tracing is enabled, {@code false} otherwise
     */
    public static boolean isEnabled()
    {
        return enabled;
    }
    /**
     * Enables or disables tracing.
     *
     * @param enabled {@code true} to enable tracing, {@code false} to disable
     * @return the previous value
     */
    public static boolean setEnabled(boolean enabled)
    {
        // Returns the previous value so a caller can restore it after a temporary change.
        boolean oldEnabled = CallTracer.enabled;
        CallTracer.enabled = enabled;
        return oldEnabled;
    }

    // --- Native method declarations ---

    /**
     * Native implementation of event recording.
     */
    static native void a(short p1, long p2);

    /**
     * Native implementation of enter and leave event recording.
     */
    static native long a(int probeId, short u1, boolean u2, long u3, boolean u4);

    /**
     * Native implementation of call event recording.
     */
    static native long a(int probeId, long threadId);

    /**
     * Native implementation of value event recording.
     */
    static native void a(int probeId, short u1, long u2);

    /**
     * Native implementation of marker event recording.
     */
    static native void b(int probeId, long u1);

    /**
     * Native implementation of return event recording.
     */
    static native void c(int probeId, long threadId);

    /**
     * Native implementation of signal event recording.
     */
    static native void d(int probeId, long threadId);

    // --- Agent flag ---

    /** Name of the static boolean field on String that holds the agent flag. */
    private static final String callAgentFieldName = "jprofilerCallAgent";
    /** Cached reflective field reference to String.jprofilerCallAgent. */
    private static Field callAgentField;
    /** Set once if the field is unavailable; further writes to it are skipped. */
    private static boolean fieldUnavailable = false;

    /**
     * Sets the agent flag on String (if available) and in {@link AgentFlag}.
     *
     * @param agentFlag the new agent flag value
     */
    static void setAgentFlag(final boolean agentFlag)
    {
        // After one failure the reflective write is never tried again; from then on only AgentFlag
        // is updated.
        if(!fieldUnavailable)
        {
            try
            {
                // The field is looked up once and cached. A standard String declares no such
                // field, so getDeclaredField throws there and the catch marks it unavailable.
                if(callAgentField == null)
                {
                    // doPrivileged lets the lookup and setAccessible run with this class's
                    // permissions when a security manager is installed.
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
                    {
                        public Object run() throws NoSuchFieldException
                        {
                            callAgentField = String.class.getDeclaredField(callAgentFieldName);
                            callAgentField.setAccessible(true);
                            return null;
                        }
                    });
                }
                // The field is static, so the receiver is null.
                callAgentField.setBoolean(null, agentFlag);
            }
            catch (Exception ex)
            {
                // Any failure, whether lookup, access or setBoolean, ends up here.
                fieldUnavailable = true;
            }
        }
        // Updated on every call, whether or not the String field exists.
        AgentFlag.enabled = agentFlag;
    }
    /**
     * Returns the current agent flag value.
     *
     * @return {@code true} if the agent flag is set
     * @see CallTracer#setAgentFlag(boolean)
     */
    static boolean isAgentFlag()
    {
        return AgentFlag.enabled;
    }

    // --- Public entry points ---

    /**
     * Private constructor to prevent instantiation.
     */
    private CallTracer()
    {
    }

    /**
     * Records an event.
     *
     * @param eventId the event identifier
     */
    public static void recordEvent(short eventId)
    {
        if (enabled)
            a(eventId, currentThreadId());
    }

    /**
     * Records an enter event.
     *
     * @param classId class identifier (low 16 bits of the combined ID)
     * @param methodId method identifier (high 16 bits of the combined ID)
     * @param probeId probe identifier
     */
    public static void recordEntry(short classId, short methodId, short probeId)
    {
        if (enabled)
            a((methodId << 16) | (classId & 0xffff), probeId, true, currentThreadId(), true);
    }

    /**
     * Records a value event.
     *
     * @param valueId  value identifier (low 16 bits of the combined ID)
     * @param methodId method identifier (high 16 bits of the combined ID)
     * @param eventId event identifier
     */
    public static void recordEventValue(short valueId, short methodId, short eventId)
    {
        if (enabled)
            a((methodId << 16) | (valueId & 0xffff), eventId, currentThreadId());
    }

    /**
     * Records a marker event.
     *
     * @param markerId the marker identifier (low 16 bits of the combined ID)
     * @param methodId the method identifier (high 16 bits of the combined ID)
     */
    public static void recordMarker(short markerId, short methodId)
    {
        if (enabled)
            b((methodId << 16) | (markerId & 0xffff), currentThreadId());
    }

    /**
     * Records a leave event.
     *
     * @param classId class identifier (low 16 bits of the combined ID)
     * @param methodId method identifier (high 16 bits of the combined ID)
     * @param probeId probe identifier
     */
    public static void recordLeave(short classId, short methodId, short probeId)
    {
        if (enabled)
            a((methodId << 16) | (classId & 0xffff), probeId, false, currentThreadId(), true);
    }

    /**
     * Records a call event.
     *
     * @param classId   class identifier
     * @param methodId  method identifier
     */
    public static void recordCall(short classId, short methodId)
    {
        if (enabled)
            a((methodId << 16) | (classId & 0xffff), currentThreadId());
    }

    /**
     * Records a return event.
     *
     * @param classId   class identifier
     * @param methodId  method identifier
     */
    public static void recordReturn(short classId, short methodId)
    {
        if (enabled)
            c((methodId << 16) | (classId & 0xffff), currentThreadId());
    }

    /**
     * Records a throw event. Not guarded by the enabled flag.
     *
     * @param classId   class identifier
     * @param methodId  method identifier
     */
    public static void recordThrow(short classId, short methodId)
    {
        d((methodId << 16) | (classId & 0xffff), currentThreadId());
    }

    /**
     * Marks the current thread as active in {@link LockOwnerTracker}.
     */
    public static void enterCurrentThread()
    {
        LockOwnerTracker.setTracking(Thread.currentThread(), true);
    }

    /**
     * Marks the current thread as inactive in {@link LockOwnerTracker}.
     */
    public static void exitCurrentThread()
    {
        LockOwnerTracker.setTracking(Thread.currentThread(), false);
    }

    /**
     * Returns the class identifier for the given class.
     *
     * @param cls the class
     * @return the class identifier
     */
    public static long getClassId(Class cls)
    {
        return ClassRegistry.idOf(cls);
    }

    /**
     * Returns the thread identifier of the current thread's call stack.
     *
     * @return the thread identifier
     */
    private static long currentThreadId()
    {
        // getCurrent never returns null. When the native layer has no stack for this thread, the
        // shared empty stack supplies thread ID 0.
        return CallStack.getCurrent().threadId;
    }

    /**
     * Records a call identifier.
     *
     * @param identifier the call ID
     */
    public static void recordCallId(int identifier)
    {
        // Takes an already combined ID and uses the same native call as recordThrow, likewise
        // without checking enabled.
        d(identifier, currentThreadId());
    }
}
