package com.torrenex.agent.core;

import com.torrenex.agent.base.interceptor.RequestSpec;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.probe3.ProbeRecord;
import com.torrenex.agent.cache.HotspotRecorder;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.telemetry.model.ReferenceId;
import com.torrenex.agent.telemetry.model.ThreadEventBuffer;
import com.torrenex.agent.core.instrument.tracking.Tracker;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Per-thread call stack that tracks recorded call IDs and holds pending event buffers per recorder.
 * Supports taking a snapshot of the stack and validating it later.
 */
public class CallStack implements InstrumentationHook
{
    /**
     * Shared stack returned when the native layer provides none.
     */
    private static final CallStack emptyStack = new CallStack(0);
    /**
     * Maximum number of call IDs stored in {@link #callIds}.
     */
    public static final int maxDepth = 10;
    /** The thread ID this stack belongs to. */
    public long threadId;
    /** Buffer holding up to {@link #maxDepth} call IDs for this thread. */
    private long[] callIds;
    /** Current logical stack depth. */
    private int depth = 0;
    /** Stack depth at the time the last snapshot was taken. */
    protected int originalDepth = 0;
    /** Snapshot of {@link #callIds} taken by {@link #snapshot()}. */
    protected long[] snapshotCallIds;
    /** Reusable frame buffer filled by {@link #writeEvents} and {@link #writeEventsWithStack}. */
    private long[] frameBuffer;
    /** Pending event buffers keyed by {@link HotspotRecorder}. */
    private Map<HotspotRecorder,ThreadEventBuffer> pendingEvents;
    /**
     * Per-thread cache of the stack obtained from the native layer.
     */
    private static ThreadLocal<CallStack> currentStack = new ThreadLocal<>();

    /**
     * Returns the thread-specific call stack from the native layer.
     *
     * @param thread the thread to query
     * @return the call stack, or {@code null} if unavailable
     */
    private static native CallStack a(Thread thread);

    /**
     * Private constructor. Instances are created via {@link #create(long)}.
     */
    private CallStack(long threadId)
    {
        this.threadId = threadId;
    }

    /**
     * Creates a new call stack for the given thread.
     *
     * @param threadId the thread ID
     * @return new call stack instance
     */
    public static CallStack create(long threadId)
    {
        return new CallStack(threadId);
    }

    /**
     * Returns the call stack for the current thread, fetching it from the native layer on first use.
     * Returns {@link #emptyStack} if the native layer cannot provide one.
     *
     * @return the call stack for the current thread
     */
    public static CallStack getCurrent()
    {
        // Only a stack from the native layer is cached. When it returns null, the shared empty
        // stack with thread ID 0 is used without caching, so the next call asks again, and all
        // such threads share that one instance.
        CallStack vcs = currentStack.get();
        if (vcs == null)
        {
            vcs = a(Thread.currentThread());
            if (vcs != null)
            {
                currentStack.set(vcs);
            }
            else
            {
                vcs = emptyStack;
            }
        }
        return vcs;
    }

    /**
     * Pushes a new call ID onto the stack. If the depth exceeds {@link #maxDepth},
     * the ID is not stored but the depth is still incremented.
     *
     * @param id non-zero call ID
     */
    public void push(long id)
    {
        synchronized (this)
        {
            // Allocated on the first push, with room for maxDepth IDs.
            if (callIds == null)
            {
                callIds = new long[maxDepth];
            }

            // Beyond maxDepth the ID is dropped but depth still grows, so pushes and pops stay
            // balanced. Example: 12 pushes give depth 12 with the first 10 IDs stored, and 12 pops
            // bring depth back to 0.
            if (depth < callIds.length)
            {
                // Zero is rejected only when it would be stored; at depth 10 or more a zero ID
                // passes unchecked.
                if (id == 0)
                    throw new IllegalArgumentException("id is 0");

                callIds[depth] = id;
            }

            depth++;
        }
    }

    /**
     * Pops the top call ID from the stack. The depth does not go below 0.
     */
    public void pop()
    {
        synchronized (this)
        {
            // Extra pops clamp at 0. The popped slot is not cleared; the next push overwrites it.
            depth--;
            if (depth < 0)
            {
                depth = 0;
            }
        }
    }

    /**
     * Captures a snapshot of the current call stack state for later validation.
     */
    public void snapshot()
    {
        synchronized (this)
        {
            // originalDepth is recorded even at depth 0, when nothing is copied.
            originalDepth = depth;
            if (depth > 0)
            {
                if (callIds != null)
                {
                    if (snapshotCallIds == null)
                    {
                        snapshotCallIds = new long[maxDepth];
                    }
                    // Copies all maxDepth slots, including stale ones above the current depth;
                    // validateSnapshot compares only up to the depth.
                    System.arraycopy(callIds, 0, snapshotCallIds, 0, callIds.length);
                }
            }
        }
    }

    /**
     * Validates that the current stack state matches the snapshot taken by {@link #snapshot()}.
     *
     * @return the snapshot depth if stacks match, or 0 if they don't
     */
    public int validateSnapshot()
    {
        synchronized (this)
        {
            // At depth 0 a match and a mismatch both return 0.
            if (originalDepth != this.depth || callIds == null || snapshotCallIds == null)
            {
                // depth differs or no snapshot available
                return 0;
            }

            // Compare stored call IDs up to the current depth
            int compareDepth = Math.min(this.depth, callIds.length);
            // Frames above maxDepth are not stored and so are not compared. Example: at depth 15
            // only the first 10 IDs are checked, and 15 is returned if they match.
            for (int i = 0; i < compareDepth; i++)
            {
                long currentRow = callIds[i];
                long snapshotRow = snapshotCallIds[i];
                if (currentRow != snapshotRow)
                {
                    return 0;
                }
            }

            return originalDepth;
        }
    }

    /**
     * Returns the snapshot of call IDs taken during the last {@link #snapshot()} call.
     *
     * @return the snapshot array, or {@code null} if no snapshot was taken
     */
    public long[] getSnapshot()
    {
        // Returns the internal array, which the next snapshot() overwrites in place.
        return snapshotCallIds;
    }

    // --- InstrumentationHook ---

    @Override
    public ProbeControl.TimedReference openSession(String type, String name)
    {
        // type and name are not used; the reference depends only on this stack's thread ID.
        return ProbeControl.a(threadId, true);
    }

    @Override
    public void flush()
    {
        // noop
    }

    /**
     * Fills the frame buffer for the given entry and hands it to the entry.
     */
    public void writeEvents(BaseEntry e)
    {
        // One 7-element array is allocated lazily and reused for every call on this stack. Like
        // push and pop, this is synchronized.
        synchronized (this)
        {
            if (frameBuffer == null)
            {
                frameBuffer = new long[7];
            }
            ProbeControl.a(frameBuffer, e.getProbeId(), false, threadId, depth, callIds);
            e.setFrame(frameBuffer);
        }
    }

    /**
     * Fills the frame buffer for the given entry with the stack flag set and hands it to the entry.
     */
    public void writeEventsWithStack(BaseEntry e)
    {
        synchronized (this)
        {
            if (frameBuffer == null)
            {
                frameBuffer = new long[7];
            }
            // The only difference from writeEvents is the true flag.
            ProbeControl.a(frameBuffer, e.getProbeId(), true, threadId, depth, callIds);
            e.setFrame(frameBuffer);
        }
    }

    @Override
    public long idOfName(String name)
    {
        // Each ID entered here is pushed, and tagObject exits and pops it, so the two calls must
        // pair up to keep depth correct.
        long id = ProbeControl.a(ProbeControl.nameId(name), threadId);
        push(id);
        return id;
    }

    @Override
    public long idOfClass(ReferenceId reference) {
        return idOfName(reference.toShortString());
    }

    @Override
    public boolean tagObject(long lockId, Object obj)
    {
        // Long.MAX_VALUE skips both the exit and the pop. The result depends only on whether obj
        // is non-null.
        if (lockId != Long.MAX_VALUE)
        {
            ProbeControl.b(lockId, threadId);
            pop();
        }
        return (obj != null);
    }

    /**
     * The current call of this thread, its id as the site and the thread as the invocation; null outside calls.
     */
    @Override
    public RequestSpec find(String className, String methodName, boolean create)
    {
        synchronized (this)
        {
            if (depth == 0 || callIds == null)
            {
                return null;
            }
            return RequestSpec.create((int) callIds[Math.min(depth, maxDepth) - 1], threadId, depth);
        }
    }

    // --- Pending events management ---

    /**
     * Adds an event tracker to the pending buffer for a specific {@link HotspotRecorder}.
     *
     * @param recorder recorder key
     * @param tracker      event tracker to queue
     * @param threadId     value passed to a newly created buffer
     */
    public void addPendingEvent(HotspotRecorder recorder, Tracker tracker, int threadId)
    {
        // The int threadId parameter shadows the field, so a new buffer gets the parameter, not
        // this stack's thread ID. One buffer is created per recorder, and later trackers are
        // appended to it.
        synchronized (this)
        {
            if (pendingEvents == null)
            {
                pendingEvents = new HashMap<>();
            }

            ThreadEventBuffer buffer = pendingEvents.get(recorder);
            if (buffer == null)
            {
                buffer = new ThreadEventBuffer(threadId);
                pendingEvents.put(recorder, buffer);
            }

            buffer.add(tracker);
        }
    }

    /**
     * Hands all non-empty pending buffers to their recorders and clears them.
     */
    public void flushPendingEvents()
    {
        synchronized (this)
        {
            if (pendingEvents != null && !pendingEvents.isEmpty())
            {
                for (Map.Entry<HotspotRecorder, ThreadEventBuffer> entry : pendingEvents.entrySet())
                {
                    // Empty buffers are not passed to their recorder but are cleared with the
                    // rest. record runs while this stack's lock is held.
                    if (entry.getValue().isEmpty() == false)
                    {
                        HotspotRecorder recorder = entry.getKey();
                        recorder.absorb(entry.getValue());
                    }
                }
                pendingEvents.clear();
            }
        }
    }

    /**
     * Removes the pending events for a specific recorder.
     *
     * @param recorder the recorder
     * @return the removed ThreadEventBuffer, or null if none
     */
    public ThreadEventBuffer removePendingEvent(HotspotRecorder recorder)
    {
        synchronized (this)
        {
            if (pendingEvents != null)
            {
                // Once removed, the buffer is no longer flushed or cleared by this stack.
                return pendingEvents.remove(recorder);
            }
            return null;
        }
    }

    /**
     * Lets the given recorder write its pending events.
     */
    public void writePendingEvent(HotspotRecorder recorder, byte[] outputBuffer, HotspotRecorder.Accumulator accum, DataOutputStream dataOut, Set<ProbeRecord> tracings) throws IOException
    {
        synchronized (this)
        {
            if (pendingEvents != null)
            {
                ThreadEventBuffer pending = pendingEvents.get(recorder);
                if (pending != null)
                {
                    // Writing leaves the buffer pending until it is flushed, removed or cleared.
                    recorder.writeEntryList(pending, outputBuffer, accum, dataOut, tracings);
                }
            }
        }
    }

    /**
     * Clears all pending events without writing them.
     */
    public void clearPendingEvents()
    {
        synchronized (this)
        {
            if (pendingEvents != null)
            {
                pendingEvents.clear();
            }
        }
    }
}
