/*
 * Keeps one profiling context per thread and routes probe calls to the native agent. Each call
 * loads a long buffer, has an AgentNatives method fill it for this context's threadId, and copies
 * the slots into a MetricsNode or a TraceNode. currentContext and currentContextFor ask
 * ContextFactory once per thread and cache the answer in a thread local; when the agent has none,
 * a shared default is returned and not cached, so the next call asks again. PlatformThreadContext
 * owns its buffers and monitors, VirtualThreadContext borrows them from a delegate, and
 * CarrierThreadContext takes them from the context held for its carrier.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.probe2.AbbrevCodec;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.NodeData;
import com.torrenex.agent.base.descriptors.ProbeVersion;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.RecordBuffer;
import com.torrenex.agent.base.util.JavaVersion;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

// Per-thread profiling context that passes measurements to the native agent
// through ProbeRegistry.AgentNatives.
public abstract class ThreadContext implements ProbeBackend {
    // On Java 24 and later, virtual threads share the aggregator of their carrier thread.
    private static final boolean carrierLocalsSupported = JavaVersion.majorVersion >= 24;

    /**
     * Every AgentNatives call receives this value to select the thread's native state. Contexts
     * made by ContextFactory.create hold the native context pointer here, the shared defaults hold
     * 0, and MonitorTracker treats 0 as not tracked.
     */
    public final long threadId;

    /**
     * isActive returns this value; for contexts created in currentContextFor it is the strict
     * flag.
     */
    public final boolean virtual;

    /**
     * Cleared by takePendingDepth whenever an interception with a mode from 3 to 11 begins;
     * nothing in this class raises it.
     */
    public short pendingDepth;

    /**
     * writeHeader stores this value as the node's tree id.
     */
    public static final int MARKER_ID = 0x7FFFFF9B;

    private static final long NO_SITE = -1;

    /**
     * Bit 32 of the value returned by getDeferredAsyncSite0. The low 32 bits are the site id and
     * this bit selects TraceNode.Flagged; for example, 0x1_0000_0005 gives site 5 and a flagged
     * node.
     */
    private static final long HIGH_BIT = 0x100000000L;

    /**
     * Every thread starts with null here, which is how currentContext recognizes a thread that has
     * no cached context yet.
     */
    private static ThreadLocal<ThreadContext> threadContext = PlatformSupport.getPlatformHelper().
            createThreadLocal2(() -> null);

    /**
     * Returns the context cached for the current thread, asking the native agent on first use.
     * Falls back to a shared default context if the agent has none.
     */
    public static ThreadContext currentContext() {
        ThreadContext context = threadContext.get();

        // A null answer from the agent is not stored, so a thread on DEFAULT_CONTEXT asks the
        // agent again on every call until a context is returned.
        if (context == null) {
            Thread currentThread = Thread.currentThread();
            context = ContextFactory.getCurrentJProfilerThreadManager(currentThread);

            if (context != null) {
                threadContext.set(context);
            } else {
                context = PlatformThreadContext.DEFAULT_CONTEXT;
            }
        }

        return context;
    }

    /**
     * Returns the context cached for the current thread, asking the native agent for a
     * virtual thread context on first use.  Falls back to a shared default context
     * if the agent has none.
     */
    public static ThreadContext currentContextFor(boolean strict) {
        ThreadContext context = threadContext.get();

        if (context == null) {
            Thread currentThread = Thread.currentThread();
            long nativeThreadId = PlatformSupport.getPlatformHelper().getThreadId(currentThread);
            // strict is passed on as the carrierThread flag; a result of 0 is treated as the agent
            // having no context for this thread.
            long carrierContext = ContextFactory.getCurrentJProfilerVirtualThreadManager(currentThread,
                    nativeThreadId, strict);

            // create is called with isCarrier true, so the cached context is a
            // CarrierThreadContext on Java 24 and later and a VirtualThreadContext before that,
            // with strict as its virtual flag; the shared defaults below are not cached.
            if (carrierContext != 0) {
                // the agent manages this thread
                context = ContextFactory.create(true, strict, carrierContext, nativeThreadId);
                threadContext.set(context);
            } else if (carrierLocalsSupported) {
                // shared default that uses the current carrier thread's aggregator
                context = CarrierThreadContext.DEFAULT_CARRIER;
            } else {
                // shared default that forwards to its delegate, if any
                context = VirtualThreadContext.DEFAULT_DELEGATING;
            }
        }

        return context;
    }

    /**
     * Private, so the three nested classes are the only possible subclasses.
     */
    private ThreadContext(long aThreadId, boolean aVirtual) {
        threadId = aThreadId;
        virtual = aVirtual;
    }

    /**
     * Only VirtualThreadContext stores the delegate; the other two kinds ignore it.
     */
    public abstract void setDelegate(ThreadContext delegateContext);

    public abstract PlatformThreadContext acquireMonitor(EventRecorder eventRecorder,
            BaseProbeEvent recorderProbeEvent, int eventOffset, int maxBufferSize);

    protected abstract AbbrevCodec newSiteInfo();

    /**
     * Platform contexts return the native thread id given at construction; virtual and carrier
     * contexts return -1.
     */
    protected abstract long nativeThreadId();

    protected abstract long[] payloadBuffer();

    @Override
    @Nullable
    public AbbrevCodec findSession(String beanName, String backendType, boolean active) {
        // The site id comes from the agent for this threadId; a value of 0 returns null before any
        // site info is built.
        int siteId = ProbeRegistry.AgentNatives.getCallSiteId(
                threadId, true, true, false, false, false);
        if (siteId == 0) return null;

        // On a PlatformThreadContext this is the same cached AbbrevCodec every time, so a later
        // call overwrites the site of an instance returned earlier; other kinds may hand out a
        // fresh one.
        AbbrevCodec siteInfo = newSiteInfo();
        siteInfo.setSite(siteId, 0);
        return siteInfo;
    }

    @Override
    public void flush() {}

    public void fillPayloadDefault(MetricsNode metricsNode) {
        fillPayload(metricsNode, false);
    }

    /**
     * Platform contexts return the same array every time, so the slots are only valid until the
     * next fill on that context.
     */
    private long[] loadPayload() {
        ProbeRegistry.AgentNatives.load();

        return payloadBuffer();
    }

    /**
     * Fills the slots for the whole thread (site 0, unmarked) and copies them with
     * loadRuntimeFields; clearSelfTime is passed to the agent unchanged.
     */
    public void fillPayload(MetricsNode metricsNode, boolean clearSelfTime) {
        long[] info = loadPayload();
        ProbeRegistry.AgentNatives.fillPayloadInfo0(info, 0, false, threadId, clearSelfTime, false);
        metricsNode.loadRuntimeFields(info);
    }

    /**
     * Makes the same native call as fillPayload without clearing self time, but hands the slots to
     * applyDelta with false instead of loading them.
     */
    public void fillPayloadPlain(MetricsNode metricsNode) {
        long[] info = loadPayload();
        ProbeRegistry.AgentNatives.fillPayloadInfo0(info, 0, false, threadId, false, false);
        metricsNode.applyDelta(info, false);
    }

    /**
     * Requests the marked payload of one site and hands it to applyDelta with true;
     * fillPayloadIndexed makes the identical native call but uses loadFields instead.
     */
    public void fillPayloadMarked(MetricsNode metricsNode, int siteId) {
        long[] info = loadPayload();
        ProbeRegistry.AgentNatives.fillPayloadInfo0(info, siteId, true, threadId, false, false);
        metricsNode.applyDelta(info, true);
    }

    public void fillPayloadIndexed(MetricsNode metricsNode, int siteId) {
        long[] info = loadPayload();
        ProbeRegistry.AgentNatives.fillPayloadInfo0(info, siteId, true, threadId, false, false);
        metricsNode.loadFields(info);
    }

    /**
     * lockRank goes to the separate fillPayloadInfoSpecial call instead of a site id.
     */
    public void fillPayloadSpecial(MetricsNode metricsNode, int lockRank) {
        long[] info = loadPayload();
        ProbeRegistry.AgentNatives.fillPayloadInfoSpecial(info, threadId, false, lockRank);
        metricsNode.loadFields(info);
    }

    /**
     * Builds a header without asking the agent. The timestamp field takes nativeThreadId (-1 for
     * virtual and carrier contexts), the start time takes the agent counter, and the block time
     * takes the current nanoTime, which finishTiming later subtracts.
     */
    public void writeHeader(MetricsNode metricsNode) {
        metricsNode.setTreeId(MARKER_ID);

        metricsNode.setTimestamp(nativeThreadId());
        metricsNode.setStartTime(Agent.getCounter());

        metricsNode.removeSelfTime();
        metricsNode.setBlockTime(System.nanoTime());
    }

    @Override
    public void beginPhase(MetricsNode info, int maxVarLength) {
        long[] infoArr = loadPayload();

        // maxVarLength goes in the site id position, with the marked flag and the last flag set.
        // Afterwards self time is dropped and the block time is restarted from now.
        ProbeRegistry.AgentNatives.fillPayloadInfo0(infoArr, maxVarLength, true, threadId, false, true);

        info.loadFields(infoArr);

        info.removeSelfTime();
        info.setBlockTime(System.nanoTime());
    }

    @Override
    public void completeTransaction(TraceNode node, MetricsNode info, int maxVarLength) {

        // With no recorded node, or one whose site is 0, the phase starts from live agent data
        // instead of from the record.
        if (node == null || node.getSiteId() == 0) {
            beginPhase(info, maxVarLength);
            return;
        }

        info.loadFromRecord(node);

        info.removeSelfTime();
        info.setBlockTime(System.nanoTime());
    }

    @Override
    @Nullable
    public TraceNode findTransaction(boolean markNode, boolean includePayload, int maxVarLength) {
        long[] arr = loadPayload();

        // With payload, slot 0 becomes the node's int field, slot 1 its cpu time and slot 6 its
        // last field; the other slots are not read here.
        if (includePayload) {
            long matchSite = ProbeRegistry.AgentNatives.getDeferredAsyncSite0(
                    arr, markNode, maxVarLength, threadId);
            // The cast keeps the low 32 bits; bit 32 is tested separately against HIGH_BIT.
            int siteId = (int) matchSite;
            long cpuTime = arr[1];

            // Only site 0 together with zero cpu time means nothing was found; site 0 with some
            // cpu time still produces a node.
            if (siteId == 0 && cpuTime == 0) {
                return null;
            }

            if ((matchSite & HIGH_BIT) != 0) {
                return new TraceNode.Flagged(siteId, (int) arr[0], cpuTime, arr[6]);
            }

            return new TraceNode(siteId, (int) arr[0], cpuTime, arr[6]);
        } else {
            // Without payload, no buffer is passed and the site id alone decides whether a node is
            // returned.
            long matchSite = ProbeRegistry.AgentNatives.getDeferredAsyncSite0(
                    null, markNode, 0, threadId);

            int siteId = (int) matchSite;
            if (siteId == 0) return null;

            if ((matchSite & HIGH_BIT) != 0) {
                return new TraceNode.Flagged(siteId, (0), 0, 0);
            }

            return new TraceNode(siteId, (0), 0, 0);
        }

    }

    @Override
    public boolean isActive() {
        // Reports the virtual flag given at construction; all three shared defaults pass true.
        return virtual;
    }

    /**
     * A thread that a probe excludes from recording, such as a stream-processing thread whose
     * recording is switched off.
     */
    private boolean excluded;

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public boolean isDisabled() {
        return excluded;
    }

    @Override
    @Nullable
    public TraceNode startTransaction(boolean markNode, boolean includePayload, int maxVarLength) {
        // Mirrors findTransaction but uses getAsyncSite0, whose int result carries no flag bit, so
        // only plain TraceNodes are returned.
        if (includePayload) {
            long[] arr = loadPayload();
            int siteId = ProbeRegistry.AgentNatives.getAsyncSite0(arr, markNode, maxVarLength, threadId);
            long varData = arr[1];

            if (siteId == 0 && varData == 0) {
                return null;
            }

            return new TraceNode(siteId, (int) arr[0], varData, arr[6]);
        } else {
            int siteId = ProbeRegistry.AgentNatives.getAsyncSite0(null, markNode, 0, threadId);
            if (siteId == 0) return null;
            return new TraceNode(siteId, (0), 0, 0);
        }
    }

    public static void markNanoTime(MetricsNode metricsNode) {
        metricsNode.setBlockTime(System.nanoTime());
    }

    /**
     * Example: with a block time of 1,000,000 ns and a nanoTime of 3,500,000 ns, 2,500 µs are
     * added to the wait time.
     */
    public static void finishTiming(MetricsNode metricsNode) {
        // Adds the elapsed time in microseconds to the wait time, then resets the timers
        metricsNode.setWaitTime((System.nanoTime() - metricsNode.getBlockTime()) / 1000 + metricsNode.getWaitTime());

        // Block, run and net time are zeroed only after the wait time has taken the elapsed
        // interval.
        metricsNode.setBlockTime(0);
        metricsNode.setRunTime(0);
        metricsNode.setNetTime(0);
    }

    @Override
    public long registerMetric(String methodDescriptor, int maxVarLength, boolean enterInterception) {
        // Enters the new id at once, passing maxVarLength as the interception mode and true for
        // exception rollback; the enterInterception argument becomes the flush flag.
        long nodeId = ProbeRegistry.getIdWithCap(methodDescriptor, maxVarLength);

        enterInterception(nodeId, maxVarLength, true, enterInterception);

        return nodeId;
    }

    @Override
    public long registerMetricSampled(String methodDescriptor, int maxVarLength, boolean enterInterception,
                                      boolean interceptOnError) {
        // Here interceptOnError chooses exception rollback, while registerMetric fixes it to true.
        long nodeId = ProbeRegistry.getIdWithCap(methodDescriptor, maxVarLength);

        enterInterception(nodeId, maxVarLength, interceptOnError, enterInterception);

        return nodeId;
    }

    @Override
    public long registerMethod(int siteKind, String methodType, int interceptionMode, boolean interceptOnError) {
        // interceptionMode serves both for the id lookup and as the mode, and interceptOnError
        // becomes the flush flag.
        long nodeId = ProbeRegistry.getIdForSite(siteKind, methodType, interceptionMode);

        enterInterception(nodeId, interceptionMode, true, interceptOnError);

        return nodeId;
    }

    private static boolean isInterceptionRange(int interceptionMode) {
        // The range is inclusive: modes 3 and 11 clear pendingDepth, while 2 and 12 do not.
        return interceptionMode >= 3 && interceptionMode <= 11;
    }

    public void enterInterception(long nodeId, int interceptionMode, boolean exceptionRollback, boolean flush) {
        // A node id of 0 means no id was produced, and the agent is not called.
        if (nodeId == 0) {
            return;
        }

        if (isInterceptionRange(interceptionMode)) {
            // The returned depth is discarded; this call only resets pendingDepth to 0 before the
            // agent is told about the entry.
            takePendingDepth();
        }

        ProbeRegistry.AgentNatives.enterInterceptionMethod0(nodeId, interceptionMode, threadId, exceptionRollback, flush);
    }

    /**
     * Enters an interception with payload and loads the payload into the given node
     */
    public void enterPayloadInterception(long nodeId, int interceptionMode, MetricsNode info) {
        if (nodeId == 0) {
            return;
        }

        if (isInterceptionRange(interceptionMode)) {
            takePendingDepth();
        }

        // The agent fills the buffer during the entry call, so loadFields sees the values of this
        // interception.
        long[] infoArr = loadPayload();

        ProbeRegistry.AgentNatives.enterPayloadInterceptionMethod0(nodeId, interceptionMode, threadId, infoArr);
        info.loadFields(infoArr);
    }

    @Override
    public long registerSource(ProbeVersion jProfilerVersion, int metricKind, boolean enterNode) {
        return registerMetric(jProfilerVersion.toCompactString(), metricKind, enterNode);
    }

    @Override
    public long registerSourceSampled(ProbeVersion jProfilerVersion, int maxVarLength, boolean enterInterception,
                                      boolean interceptOnError) {
        long nodeId = ProbeRegistry.getIdWithCap(jProfilerVersion.toCompactString(), maxVarLength);

        enterInterception(nodeId, maxVarLength, interceptOnError, enterInterception);

        return nodeId;
    }

    /**
     * Leaves an interception with payload and applies the payload to the given node
     */
    public void exitPayloadInterception(long nodeId, MetricsNode info) {
        // The exit methods skip only Long.MAX_VALUE, while the entry methods skip 0.
        if (nodeId == Long.MAX_VALUE) {
            return;
        }

        long[] infoArr = loadPayload();

        ProbeRegistry.AgentNatives.exitPayloadInterceptionMethod0(nodeId, threadId, infoArr);

        info.applyDeltaNoTree(infoArr);
    }

    @Override
    public boolean storeValue(long nodeId, Object returnValue) {
        if (nodeId != Long.MAX_VALUE) {
            ProbeRegistry.AgentNatives.exitInterceptionMethod0(nodeId, threadId);
        }

        // The result only tells whether returnValue is non-null; whether the agent was called does
        // not affect it.
        return returnValue != null;
    }

    @Override
    public boolean storeValueIfAbsent(long nodeId, Object returnValue, boolean equals) {
        if (nodeId != Long.MAX_VALUE) {
            // equals goes to the separate exitInterceptionMethod1 call.
            ProbeRegistry.AgentNatives.exitInterceptionMethod1(nodeId, threadId, equals);
        }

        return returnValue != null;
    }

    /**
     * Not synchronized; the read and the reset are separate steps.
     */
    public short takePendingDepth() {
        short depth = pendingDepth;
        pendingDepth = 0;
        return depth;
    }

    public NodeData fillPayloadPair(int siteId) {
        long[] infoArr = loadPayload();

        ProbeRegistry.AgentNatives.fillPayloadInfo0(infoArr, siteId, true, threadId, false, false);

        // Slot 0 becomes the int part and slot 1 the long part.
        return new NodeData((int) infoArr[0], infoArr[1]);
    }

    /**
     * Context that keeps its own payload buffer, site info and record buffers.
     */
    public static final class PlatformThreadContext extends ThreadContext {
        /**
         * Shared fallback for threads the agent does not know, with threadId 0, virtual true and
         * native id 0. Its lazily created buffers are shared by every thread that falls back to
         * it.
         */
        private static final PlatformThreadContext DEFAULT_CONTEXT = new PlatformThreadContext(0, true, 0);

        private final long threadId2;

        /**
         * Created with seven slots on first use and reused for every later fill.
         */
        private long[] payload;

        private AbbrevCodec siteInfo;

        /**
         * One RecordBuffer per EventRecorder, created on demand; every access holds this context's
         * lock.
         */
        private Map<EventRecorder, RecordBuffer> monitors;

        public PlatformThreadContext(long threadId, boolean virtual, long threadId2) {
            super(threadId, virtual);

            this.threadId2 = threadId2;
        }

        @Override
        public long currentTimeNanos() {
            return threadId2;
        }

        @Override
        protected long nativeThreadId() {
            return threadId2;
        }

        @Override
        protected AbbrevCodec newSiteInfo() {
            AbbrevCodec res = siteInfo;
            if (res == null) {
                res = new AbbrevCodec();
                siteInfo = res;
            }

            return res;
        }

        @Override
        protected long[] payloadBuffer() {
            long[] res = payload;

            if (res == null) {
                res = new long[7];
                payload = res;
            }

            return res;
        }

        @Override
        public void setDelegate(ThreadContext delegateContext) { }

        public RecordBuffer removeMonitor(EventRecorder eventRecorder) {
            // Returns null when no map exists yet or the map is empty, without creating the map.
            synchronized (this) {
                if (monitors != null && !monitors.isEmpty()) {
                    return monitors.remove(eventRecorder);
                }
                return null;
            }
        }

        public void clearMonitors() {
            synchronized (this) {
                if (monitors != null) {
                    monitors.clear();
                }
            }
        }

        @Override
        public PlatformThreadContext acquireMonitor(EventRecorder eventRecorder, BaseProbeEvent recorderProbeEvent,
                                             int currentNodeDepth, int maxBufferSize) {
            synchronized (this) {
                if (monitors == null) {
                    monitors = new HashMap<EventRecorder, RecordBuffer>();
                }

                // The first event for a recorder creates its buffer with RecordBuffer.forRecorder;
                // later events reuse that buffer.
                RecordBuffer recordBuffer = monitors.computeIfAbsent(eventRecorder,
                        k -> RecordBuffer.forRecorder(eventRecorder));

                recordBuffer.add(recorderProbeEvent);

                // The event is added before reserve is asked, so it stays in the buffer even when
                // null is returned.
                if (recordBuffer.reserve(currentNodeDepth, maxBufferSize)) {
                    return this;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Context that forwards to the delegate set through setDelegate; without a
     * delegate it uses fresh buffers and acquires no monitor.
     */
    public static final class VirtualThreadContext extends ThreadContext {
        /**
         * Used before Java 24 for virtual threads the agent has no context for. It is static, so a
         * delegate set on it applies to all such threads.
         */
        private static final VirtualThreadContext DEFAULT_DELEGATING =
                new VirtualThreadContext(0, true);

        private ThreadContext delegate;

        public VirtualThreadContext(long threadId, boolean virtual) {
            super(threadId, virtual);
        }

        @Override
        protected long nativeThreadId() {
            return -1;
        }

        @Override
        protected long[] payloadBuffer() {
            // The delegate is read once into a local, so the null check and the call use the same
            // object even if setDelegate runs in between.
            ThreadContext delegateLocal = delegate;
            if (delegateLocal != null) {
                return delegateLocal.payloadBuffer();
            }

            // Without a delegate each call returns a new array, so what the agent writes is seen
            // only by the caller holding that array.
            return new long[7];
        }

        @Override
        public long currentTimeNanos() {
            ThreadContext delegateLocal = delegate;
            if (delegateLocal != null) {
                // Returns the delegate's native thread id, or -1 when there is no delegate.
                return delegateLocal.nativeThreadId();
            }

            return -1;
        }

        @Override
        protected AbbrevCodec newSiteInfo() {
            ThreadContext delegateLocal = delegate;
            if (delegateLocal != null) {
                return delegateLocal.newSiteInfo();
            }

            return new AbbrevCodec();
        }

        @Override
        public void setDelegate(ThreadContext delegateContext) {
            delegate = delegateContext;
        }

        @Override
        public PlatformThreadContext acquireMonitor(EventRecorder eventRecorder, BaseProbeEvent recorderProbeEvent,
                                                    int eventOffset, int maxBufferSize) {
            ThreadContext delegateLocal = delegate;
            if (delegateLocal != null) {
                return delegateLocal.acquireMonitor(eventRecorder, recorderProbeEvent, eventOffset, maxBufferSize);
            }

            // With no delegate no monitor is acquired, and null is returned just as when reserve
            // fails.
            return null;
        }
    }

    /**
     * Context for virtual threads that forwards to the aggregator of the current
     * carrier thread, kept in a carrier thread local.
     */
    public static final class CarrierThreadContext extends ThreadContext {
        /**
         * Fallback on Java 24 and later; every method reaches the carrier's context through
         * carrierLocal, so one instance serves all virtual threads.
         */
        private static final CarrierThreadContext DEFAULT_CARRIER = new CarrierThreadContext(0, true);
        /**
         * The initial value comes from the native getCurrentCarrierAggregator; whether it is kept
         * per carrier depends on the ThreadLocal built by the helper's createThreadLocal.
         */
        private static final ThreadLocal<ThreadContext> carrierLocal = PlatformSupport.getPlatformHelper()
                .createThreadLocal(ContextFactory::getCurrentCarrierAggregator);

        public CarrierThreadContext(long threadId, boolean virtual) {
            super(threadId, virtual);
        }

        @Override
        protected long nativeThreadId() {
            return -1;
        }

        @Override
        protected long[] payloadBuffer() {
            return currentCarrier().payloadBuffer();
        }

        @Override
        public long currentTimeNanos() {
            return currentCarrier().nativeThreadId();
        }

        @Override
        protected AbbrevCodec newSiteInfo() {
            return new AbbrevCodec();
        }

        @Override
        public void setDelegate(ThreadContext delegateContext) { }

        @Override
        public PlatformThreadContext acquireMonitor(EventRecorder eventRecorder, BaseProbeEvent recorderProbeEvent, int eventOffset, int maxBufferSize) {
            // With ContinuationThreadSupport as the helper, start pins the current virtual
            // thread's continuation, which keeps it on the same carrier while that carrier's
            // context is read and used. The finally block keeps every pin matched by an unpin even
            // when acquireMonitor throws.
            RuntimeSupport runtimeSupport = PlatformSupport.getPlatformHelper();
            runtimeSupport.start();
            try {
                return currentCarrier().acquireMonitor(eventRecorder, recorderProbeEvent, eventOffset, maxBufferSize);
            } finally {
                runtimeSupport.stop();
            }
        }

        private static ThreadContext currentCarrier() {
            return carrierLocal.get();
        }
    }

    /**
     * Native lookups of thread contexts and creation of the matching context type.
     */
    static class ContextFactory {
        static {
            try {
                // Registers this class's native methods with the agent, passing 30. A failure is
                // only printed, so a later call to an unlinked native method throws
                // UnsatisfiedLinkError.
                NativeAgentMethods.register(ContextFactory.class, 30);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        /**
         * currentContext treats a null result as a thread the agent does not know.
         */
        static native ThreadContext getCurrentJProfilerThreadManager(Thread forThread);

        static native ThreadContext getCurrentCarrierAggregator();

        static native long getCurrentJProfilerVirtualThreadManager(Thread forThread, long vthreadId, boolean carrierThread);

        /**
         * isCarrier chooses between the virtual kinds, picked by Java version, and a
         * PlatformThreadContext. contextNativePtr becomes threadId, and only the platform kind
         * stores nativeThreadId.
         */
        public static ThreadContext create(boolean isCarrier, boolean isVirtual, long contextNativePtr, long nativeThreadId) {
            if (isCarrier) {
                if (carrierLocalsSupported) {
                    return new CarrierThreadContext(contextNativePtr, isVirtual);
                } else {
                    return new VirtualThreadContext(contextNativePtr, isVirtual);
                }
            } else {
                return new PlatformThreadContext(contextNativePtr, isVirtual, nativeThreadId);
            }
        }
    }
}
