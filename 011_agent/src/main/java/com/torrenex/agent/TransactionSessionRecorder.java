package com.torrenex.agent;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.events.buffer.ProbeLogger;
import com.torrenex.agent.base.calltree.BranchNode;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.util.log.DiagnosticLevel;
import com.torrenex.agent.callee.JvmtiCallee;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.execution.AgentExecution;
import com.torrenex.agent.AgentLog;
import com.torrenex.agent.logging.LogSettings;
import com.torrenex.agent.payload.BranchPayload;
import com.torrenex.agent.transactions.HttpRequestHandle;
import com.torrenex.agent.payload.LeafPayload;
import com.torrenex.agent.recorder.PayloadContext;
import com.torrenex.agent.recorder.TransactionRecorder;
import com.torrenex.agent.stats.TransactionStats;
import com.torrenex.agent.transaction.CallTreeNode;
import com.torrenex.agent.transaction.SampledTransactionInfo;
import com.torrenex.agent.transaction.SessionBuffer;
import com.torrenex.agent.transaction.TransactionInfo;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.agent.tree.policy.PolicyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.GuardedBy;

import org.jetbrains.annotations.Nullable;

/**
 * Periodically captures and resets the state of the {@linkplain TransactionRecorder} instances.
 */
public class TransactionSessionRecorder implements ProbeLogger.Logger {
    // static

    /** Maximum number of distinct transaction infos to cache for re-use on the next sample period. */
    private static final int maxTransactions = AgentConfig.getInt("maxTransactions", 50000);
    /** Maximum number of distinct strings in the string pool used for string interning while sampling. */
    private static final int maxStringPool = AgentConfig.getInt("maxStringPool", 20000);
    /**
     * Maximum number of new transaction samples to select per capture.
     */
    private static final int maxNewSamplesPerMinute = AgentConfig.getInt("maxNewSamplesPerMinute", 50);

    /** Number of assigned session ids after which the session tree is reset. */
    private static final int callSiteResetInterval = AgentConfig.getInt("callSiteReset", 50000);

    public static interface SampleFilter {

        /**
         * Selects a sample.
         * 
         * @param sample the sample to check, not <code>null</code>.
         * @return <code>true</code> if the sample should be selected.
         */
        boolean select(TransactionInfo sample);

    }

    /**
     * Represents a consistent result of a harvest on all aggregated stats, trees and payloads.
     */
    public static class Snapshot {
        /**
         * The merged call trees (synchronous samples and new async subroot).
         */
        CallTreeNode sessionTree;

        /**
         * The async part of the call tree.
         */
        CallTreeNode asyncTree;
        /**
         * The merged statistics.
         */
        private Map<String, TransactionStats> stats;

        /**
         * Create a new Snapshot for the given results.
         * 
         * @param stats statistics to expose, not <code>null</code>.
         * @param sessionTree call tree to expose, not <code>null</code>.
         * @param asyncTree asynchronous metrics tree
         */
        public Snapshot(Map<String, TransactionStats> stats, CallTreeNode sessionTree, CallTreeNode asyncTree) {
            this.stats = stats;
            this.sessionTree = sessionTree;
            this.asyncTree = asyncTree;
        }

        /**
         * Retrieves the stats.
         * 
         * @return the stats, not <code>null</code>.
         */
        public Map<String, TransactionStats> getStats() {
            return stats;
        }

        /**
         * Retrieves the sessionTree.
         * 
         * @return the sessionTree, not <code>null</code>.
         */
        public CallTreeNode getSessionTree() {
            return sessionTree;
        }

        /**
         * @return the asyncTree
         */
        public CallTreeNode getAsyncTree() {
            return asyncTree;
        }
    }

    private static TransactionSessionRecorder instance = new TransactionSessionRecorder();

    /**
     * Retrieves the only instance.
     * 
     * @return an instance.
     */
    public static TransactionSessionRecorder getInstance() {
        return instance;
    }

    private ThreadLocal<TransactionRecorder> currentThreadRecorder = new ThreadLocal<TransactionRecorder>();

    /**
     * Retrieves the TransactionRecorder for the current thread, creating it as needed. The method does register the
     * instance with this tracker.
     * 
     * @return a recorder instance associated to the current thread, not <code>null</code>.
     */
    public TransactionRecorder getCurrentThread() {
        TransactionRecorder recorder = this.currentThreadRecorder.get();

        // After shutdown the recorder is still created and cached for this thread, but it is
        // neither registered nor associated, so harvest never drains it.
        if (recorder == null) {
            boolean associate = false;
            Thread thread = Thread.currentThread();
            recorder = new TransactionRecorder(thread);
            // Only registration happens under the lock. The JVMTI association below runs outside
            // it.
            synchronized (threads) {
                if (!this.shutdown) {
                    this.threads.add(recorder);
                    associate = this.associated;
                }
            }
            if (associate && !PlatformSupport.getPlatformHelper().isTracked(thread)) {
                JvmtiCallee.associateThread(thread, true, recorder);
            }
            this.currentThreadRecorder.set(recorder);
        }

        return recorder;
    }

    // instance

    /**
     * The monitored transaction recorders.
     */
    @GuardedBy("threads")
    private final List<TransactionRecorder> threads = new ArrayList<TransactionRecorder>();

    /**
     * True if the Agent was associated with all known threads. If this is false, no new thread is associated.
     */
    private boolean associated = false;

    /**
     * True if the Agent is shutting down.
     */
    private boolean shutdown = false;

    /**
     * All interned transaction info instances.
     */
    private final ConcurrentHashMap<TransactionInfo, TransactionInfo> transactionInfos = new ConcurrentHashMap<TransactionInfo, TransactionInfo>();

    /**
     * String pool for string interning of already seen strings.
     */
    private final ConcurrentHashMap<String, String> stringPool = new ConcurrentHashMap<String, String>();

    /**
     * Call tree root.
     */
    private final CallTreeNode sessionTree = new CallTreeNode();

    /**
     * Session node ID counter
     */
    private int sessionCounter = 0;

    /**
     * The time passed to the last harvest.
     */
    private volatile long lastHarvestTime = 0L;

    /**
     * The last time an Harvest was performed, as recorded with
     * {@link System#nanoTime()}.
     */
    private volatile long lastHarvestNanos = System.nanoTime();

    /**
     * incrementAndGet makes the first interned id 1.
     */
    private AtomicLong infoIdSequence = new AtomicLong();

    /**
     * Buffers merged into the result of {@link #harvest(long, boolean)}.
     * These are reset on harvest
     */
    @GuardedBy("threads")
    private final SessionBuffers sessionBuffers = new SessionBuffers();

    /**
     * The array serves as its own lock.
     */
    @GuardedBy("deadThreadProbeStats")
    private final long[] deadThreadProbeStats = new long[16];

    /**
     * Private, so the eagerly created singleton is the only instance.
     */
    private TransactionSessionRecorder() {
    }

    /**
     * Atomically associate the specified call tree trace with this transaction.
     * 
     * @param trace trace to associate, may be <code>null</code>.
     * @param context call tree builder used to read and populate the call tree.
     * @return the session id.
     */
    public int resolveSessionId(@Nullable CallTreeNode trace, CallTreeNode context) {
        // 0 is the "no session id" value.
        if (trace == null) {
            return 0;
        }

        // Acquire the session id if necessary
        if (trace.getSessionId() == 0) {
            // Atomically acquire the session id
            synchronized (sessionTree) {
                CallTreeNode node = getOrCreateSessionNode(trace, context);
                // With a non-null trace the node is always non-null, so the id is always set here.
                if (node != null) {
                    trace.setSessionId(node.getSessionId());
                }
            }
        }

        return trace.getSessionId();
    }

    /**
     * For the given transaction trace, returns the node that matches the actual transaction trace as it was collected
     * so far for the trace's root.
     * The node is returned with a unique id attached.
     * 
     * @param trace the trace to resolve, may be <code>null</code>.
     * @param context call tree builder used to create the nodes.
     * @return the attached node
     */
    @Nullable
    public CallTreeNode getOrCreateSessionNode(@Nullable CallTreeNode trace, CallTreeNode context) {
        if (trace == null) {
            return null;
        }
        // An already resolved trace returns its cached node without taking the lock.
        if (trace.getSessionNode() != null) {
            return trace.getSessionNode();
        }

        // Acquire the session id if necessary
        // Atomically acquire the session id
        synchronized (sessionTree) {
            // Walk down the existing call tree to locate corresponding nodes
            Deque<CallTreeNode> nodes = trace.getTrace();

            // The tree is cleared whenever the counter sits at a nonzero multiple of
            // callSiteResetInterval and a non-empty trace arrives. The check runs before the next
            // id is assigned: with 50000, the call after id 50000 was handed out empties the tree.
            // Session nodes already cached in older traces stay attached to the discarded subtree.
            if (!nodes.isEmpty() && this.sessionCounter != 0 && this.sessionCounter % callSiteResetInterval == 0) {
                // Time to cleanup, we have more than N call tree entries
                AgentLog.log(DiagnosticLevel.COMMON, 0, true,
                        (Object) ("resetting sessionTree after " + callSiteResetInterval + " entries."));
                this.sessionTree.removeAllChildren();
            }

            CallTreeNode parent = TransactionSessionRecorder.this.sessionTree;
            for (CallTreeNode node : nodes) {
                // Nodes are always created with the NORMAL policy, whatever policy the trace
                // entries carry.
                parent = parent.getOrCreateChild(context.createNode(node.getInfo(), PolicyType.NORMAL.getKey()));
            }

            // Assign session id to the corresponding frame
            if (parent.getSessionId() == 0) { // Id not yet assigned
                // Wrap around before the counter overflows
                if (this.sessionCounter == Integer.MAX_VALUE - 1) {
                    this.sessionCounter = 0;
                }
                parent.setSessionId(++this.sessionCounter);
            }

            // Push the session node into the trace
            trace.setSessionNode(parent);
        }
        // Return the frame to which the id got associated
        return trace.getSessionNode();
    }

    /**
     * Registers new transaction info object or returns an existing instance.
     * 
     * @param info the info to intern, not <code>null</code>.
     * @return the interned info, not <code>null</code>.
     */
    public TransactionInfo internInfo(TransactionInfo info) {
        // The map keeps a fresh instance built from name, type id and a new sequence id, never the
        // argument itself. Two racing callers may both consume an id, so stored ids are unique but
        // not contiguous.
        TransactionInfo existing = this.transactionInfos.get(info);
        if (existing == null) {
            TransactionInfo info2 = TransactionInfo.create(info.getName(), info.getTypeId(), this.infoIdSequence.incrementAndGet());
            existing = this.transactionInfos.putIfAbsent(info2, info2);
            if (existing == null) {
                existing = info2;
            }
        }
        return existing;
    }

    /**
     * Selects a sequence of samples. Samples are all {@link TransactionInfo} instances
     * the are locally known and match the given filter.
     * 
     * @param filter the filter, not <code>null</code>.
     * @return a collection of samples matching the given filter.
     */
    public Collection<TransactionInfo> selectInfos(SampleFilter filter) {
        final List<TransactionInfo> result = new ArrayList<TransactionInfo>();
        for (TransactionInfo info : this.transactionInfos.values()) {
            if (filter.select(info)) {
                result.add(info);
            }
        }

        return result;
    }

    /**
     * Sets the recorder active state. When activated, all known threads are associated to the transaction recorder and
     * new threads are associated to the transaction recorder.
     * 
     * @param active <code>true</code> to associate all known threads.
     */
    public void setActive(boolean active) {
        TransactionRecorder[] threads = null;
        // Threads are collected only on a false-to-true transition, so repeated activation does
        // not re-associate them. Deactivating only stops association of new threads.
        synchronized (this.threads) {
            //We do associate all threads only if we didn't already the last time called
            if (!this.associated && active) {
                threads = this.threads.toArray(new TransactionRecorder[0]);
            }
            this.associated = active;
        }
        if (threads != null) {
            for (TransactionRecorder recorder : threads) {
                Thread t = recorder.getThread();
                if (t != null && t.isAlive() && !PlatformSupport.getPlatformHelper().isTracked(t)) {
                    JvmtiCallee.associateThread(t, false, recorder);
                }
            }
        }
    }

    /**
     * Marks the recorder as shut down and drops all known threads and transaction infos.
     */
    public void shutdown() {
        // Only threads and transaction infos are dropped; the string pool and buffered data
        // remain.
        synchronized (this.threads) {
            this.shutdown = true;
            this.threads.clear();
            this.transactionInfos.clear();
        }
    }

    /**
     * Gets a copy of the current threads.
     * 
     * @param dst Destination collection to which threads are appended, not <code>null</code>.
     */
    public void copyThreads(Collection<TransactionRecorder> dst) {
        synchronized (this.threads) {
            dst.addAll(this.threads);
        }
    }

    /**
     * Retrieves the list of current threads.
     * 
     * @return a copy of the thread array, not <code>null</code>.
     */
    public TransactionRecorder[] getThreads() {
        TransactionRecorder[] result;
        synchronized (this.threads) {
            result = this.threads.toArray(new TransactionRecorder[0]);
        }
        return result;
    }

    /**
     * Removes the list of threads contained in the given set.
     * 
     * @param deadThreads thread recorders to remove, not <code>null</code>.
     */
    private void removeThreads(Set<TransactionRecorder> deadThreads) {
        // The lock order is threads, then deadThreadProbeStats; removeCurrentThread follows the
        // same order. Probe counts of removed recorders are folded into the shared array so they
        // survive removal.
        synchronized (this.threads) {
            for (Iterator<TransactionRecorder> it = this.threads.iterator(); it.hasNext();) {
                TransactionRecorder t = it.next();
                if (deadThreads.contains(t)) {
                    it.remove();
                    synchronized (deadThreadProbeStats) {
                        t.addProbeStats(this.deadThreadProbeStats);
                    }
                }
            }
        }
    }

    /**
     * Gets the last time an harvest was performed, as recorded with {@link System#nanoTime()}.
     * 
     * @return the harvest time.
     */
    public long getLastHarvestNanos() {
        return this.lastHarvestNanos;
    }

    /**
     * Collects the list of infos, stats and new samples.
     * 
     * @param currentTime the current time, remembered as the time of the last harvest.
     * @param collectSamples true to enable transaction sample collection.
     * @return the resulting <code>Snapshot</code>.
     */
    public Snapshot harvest(final long currentTime, final boolean collectSamples) {
        try {
            return AgentExecution.run(() -> {
                // extract stats and trees and reset them

                final SessionBuffer sessionBuffer;
                final SessionBuffer asyncBuffer;
                final Map<String, TransactionStats> stats;
                final Map<MetricsNode, MetricsNode> asyncPayloads;
                // The snapshot starts from data left by recorders removed through
                // removeCurrentThread. Reading the buffers and resetting them under the same lock
                // ensures such data lands in exactly one harvest.
                synchronized (threads) {
                    // init the snapshot with the data collected so far
                    sessionBuffer = new SessionBuffer(true, sessionBuffers.activeBuffer.getRoot());
                    asyncBuffer = new SessionBuffer(false, sessionBuffers.asyncBuffer.getRoot());
                    stats = new HashMap<String, TransactionStats>(sessionBuffers.stats);
                    asyncPayloads = new HashMap<MetricsNode, MetricsNode>(sessionBuffers.asyncPayloads);

                    // Reset the merged structures for next round
                    sessionBuffers.reset();
                }

                // Collect new data from worker threads.
                final Set<TransactionRecorder> deadThreads = Collections.newSetFromMap(new IdentityHashMap<TransactionRecorder, Boolean>());
                // Each recorder is drained even when its thread is dead, so its final data is
                // reported before it is dropped from the list.
                for (TransactionRecorder t : getThreads()) {
                    // Track for cleanup threads that are no longer alive
                    Thread thread = t.getThread();
                    // A recorder without a thread counts as dead.
                    if (thread == null || !thread.isAlive()) {
                        deadThreads.add(t);
                    }

                    // Merge thread state tables into the ones that will be reported
                    t.drainTo(sessionBuffer, stats, asyncBuffer, asyncPayloads);
                }

                final CallTreeNode sessionRoot = sessionBuffer.getRoot();

                // Sampled infos are updated before the async payload subtree is attached, so async
                // payload nodes never feed sampled statistics.
                finishTree(sessionRoot, collectSamples);

                // Merge the async payloads with the async subtree
                addAsyncPayloads(asyncPayloads, sessionRoot);

                // consolidate
                if (transactionInfos.size() > maxTransactions) {
                    transactionInfos.clear();
                }
                if (stringPool.size() > maxStringPool) {
                    stringPool.clear();
                }

                // clean up threads
                removeThreads(deadThreads);

                // Return all data that was collected

                return new Snapshot(stats, sessionRoot, asyncBuffer.getRoot());
            });
        } catch (Throwable t) {
            AgentLog.log(DiagnosticLevel.COMMON, 0, true, t);
            return new Snapshot(Collections.<String, TransactionStats> emptyMap(), new CallTreeNode(), new CallTreeNode());
        } finally {
            this.lastHarvestTime = currentTime;
            this.lastHarvestNanos = System.nanoTime();
        }
    }

    private void addAsyncPayloads(Map<MetricsNode, MetricsNode> asyncPayloads, CallTreeNode sessionTree) {
        if (!asyncPayloads.isEmpty()) {
            // These builder and payload objects are shared by all payloads in this call; each
            // payload is re-initialised before use.
            final CallTreeNode builder = new CallTreeNode();
            final LeafPayload leafPayload = new LeafPayload();
            final BranchPayload branchPayload = new BranchPayload();
            final PayloadContext payloadContext = PayloadContext.getInstance();
            // A single async payload root child is added to the session tree, and only when there
            // are payloads.
            CallTreeNode parent = sessionTree.getOrCreateChild(builder.createNode(//
                    new TransactionInfo().init(TransactionType.ASYNC_PAYLOAD_ROOT.getTransactionName(), TransactionType.ASYNC_PAYLOAD_ROOT.getId()),//
                    PolicyType.NORMAL.getKey()));
            // Only HttpRequestHandle payloads that carry a call trace are placed in the tree; all
            // others are skipped.
            for (MetricsNode node : asyncPayloads.values()) {
                if (node instanceof HttpRequestHandle) {
                    CallTreeNode trace = ((HttpRequestHandle) node).getCallTrace();
                    if (trace != null) {
                        Deque<CallTreeNode> nodes = trace.getTrace();
                        CallTreeNode parentForPayload = parent;
                        for (CallTreeNode traceEntry : nodes) {
                            final CallTreeNode childInfo = builder.createNode(traceEntry.getInfo(), traceEntry.getPolicyTypeString());
                            parentForPayload = parentForPayload.getOrCreateChild(childInfo);
                        }
                        // Move the wait time to the run time for callback calls
                        node.setRunTime(node.getWaitTime());
                        node.setWaitTime(0L);
                        addPayload(parentForPayload, node, null, leafPayload, branchPayload, payloadContext);
                    }
                }
            }
        }
    }

    public static void addPayload(CallTreeNode parent, MetricsNode node,// 
            String exceptionMessage, LeafPayload leafPayload, BranchPayload branchPayload, PayloadContext payloadContext) {
        // Branch nodes bring their children along as nested payloads, while other nodes become
        // single leaf payloads.
        if (node instanceof BranchNode) {
            branchPayload.init(node, exceptionMessage);
            ((BranchPayload) parent.addPayload(branchPayload, payloadContext)).addChildren(node.getChildren(), leafPayload, payloadContext);
        } else {
            leafPayload.init(node, exceptionMessage);
            parent.addPayload(leafPayload, payloadContext);
        }
    }

    /**
     * Transfers the node counts and times to the sampled infos, resets their stats and picks new samples.
     */
    private void finishTree(final CallTreeNode tree, boolean sampleNew) {
        // enter always returns true, so the whole tree is visited.
        tree.visit(new TreeNode.Visitor() {
            public boolean enter(CallTreeNode node) {
                if (node.getInfo() instanceof SampledTransactionInfo) {
                    SampledTransactionInfo info = (SampledTransactionInfo) node.getInfo();
                    info.addStats(node.getCount(), node.getTime());
                }
                return true;
            }

            public void leave(CallTreeNode node) {
            }

            @Override
            public void postVisit(TreeNode node) throws Exception {
                leave((CallTreeNode) node);
            }

            @Override
            public boolean preVisit(TreeNode node) throws Exception {
                return enter((CallTreeNode) node);
            }
        });

        // At most maxNewSamplesPerMinute successful samples are taken per harvest. Which infos get
        // a chance depends on the map's iteration order.
        int samplesTaken = 0;
        Random rand = new Random();
        long now = System.nanoTime();
        for (TransactionInfo info : this.transactionInfos.values()) {
            if (info instanceof SampledTransactionInfo) {
                SampledTransactionInfo tinfo = (SampledTransactionInfo) info;
                // Every sampled info is reset on each harvest, whether or not new samples are
                // taken.
                tinfo.resetStats();
                if (sampleNew) {
                    if (samplesTaken < maxNewSamplesPerMinute) {
                        if (tinfo.trySample(now, rand)) {
                            samplesTaken++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Interns a string.
     * 
     * @param text the text to intern, may be <code>null</code>.
     * @return the interned string, or <code>null</code> if the input argument was <code>null</code>.
     */
    public String internString(String text) {
        if (text == null) {
            return null;
        }
        String result = this.stringPool.get(text);
        if (result == null) {
            // A concurrent caller may have inserted the same text first; the pooled instance wins
            // so all callers share one string.
            String existing = this.stringPool.putIfAbsent(text, text);
            result = existing != null ? existing : text;
        }
        return result;
    }

    /**
     * Returns the probe statistics collected from dead threads, clearing them, with the contribution of all current
     * thread recorders added.
     * 
     * @return the global counter, never <code>null</code>.
     */
    public long[] drainDeadThreadStats() {
        long[] result;
        synchronized (deadThreadProbeStats) {
            // The dead-thread totals are copied and zeroed atomically. Live recorders are added
            // afterwards outside that lock, and their counts are not cleared.
            result = Arrays.copyOf(deadThreadProbeStats, deadThreadProbeStats.length);
            Arrays.fill(deadThreadProbeStats, 0L);
        }
        TransactionRecorder[] threads = getThreads();
        for (TransactionRecorder recorder : threads) {
            recorder.addProbeStats(result);
        }
        return result;
    }

    /**
     * Cleans up all leftovers for the current thread.
     */
    public void removeCurrentThread() {
        TransactionRecorder recorder = currentThreadRecorder.get();
        if (recorder != null) {
            synchronized (threads) {
                // Leftover data is merged under the threads lock, which harvest holds while
                // reading and resetting these buffers, so it is reported by the next harvest.
                sessionBuffers.applyTo(recorder);
                threads.remove(recorder);
                synchronized (deadThreadProbeStats) {
                    recorder.addProbeStats(deadThreadProbeStats);
                }
            }
            currentThreadRecorder.remove();
        }
    }

    /**
     * Harvests unless the given time was already harvested; a time of -1 always harvests.
     * 
     * @param currentTime the current time.
     */
    public void harvestIfChanged(long currentTime) {
        // -1 forces a harvest even if the previous one used -1. These harvests never pick new
        // samples.
        if (currentTime != lastHarvestTime || currentTime == -1L) {
            harvest(currentTime, false);
        }
    }

    @Override
    public boolean isReportingEnabled() {
        return !isShutdown();
    }

    public boolean isShutdown() {
        boolean result;
        // The shutdown flag is not volatile, so it is read under the same lock that writes it.
        synchronized (threads) {
            result = shutdown;
        }
        return result;
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public void log(DiagnosticLevel level, int verbosity, String message) {
        AgentLog.log(level, verbosity, false, (Object) message);
    }

    @Override
    public boolean isEnabled(DiagnosticLevel level, int verbosity) {
        return LogSettings.isEnabled(level, verbosity);
    }

    @Override
    public void logThrowable(Throwable error) {
        AgentLog.log(DiagnosticLevel.PROBES, 2, true, error);
    }

    public String getCurrentThreadKey() {
        return getCurrentThread().getKey();
    }

    public void recordDuration(final String id, final long durationMillis) {
        // Milliseconds become nanoseconds: 5 ms is recorded as 5,000,000. Values above about
        // 9.2e12 ms overflow.
        getCurrentThread().recordDuration(id, durationMillis * 1000 * 1000);
    }

    /**
     * Collects all session and async raw buffers used by individual{@link TransactionRecorder}s
     * to aggregate data between harvests.
     */
    public static class SessionBuffers {
        SessionBuffer activeBuffer;
        SessionBuffer asyncBuffer;
        Map<String, TransactionStats> stats;
        Map<MetricsNode, MetricsNode> asyncPayloads;

        public SessionBuffers() {
            reset();
        }

        /**
         * Merges the data collected by the recorder into these buffers.
         * 
         * @param recorder the recorder
         */
        public void applyTo(TransactionRecorder recorder) {
            recorder.drainTo(activeBuffer, stats, asyncBuffer, asyncPayloads);
        }

        /**
         * Resets current buffers. Old values might still be referenced.
         */
        public void reset() {
            // Fresh objects are created instead of clearing the old ones, because harvest keeps
            // the old roots and copies as the snapshot's contents.
            activeBuffer = new SessionBuffer(true);
            asyncBuffer = new SessionBuffer(false);
            stats = new HashMap<String, TransactionStats>();
            asyncPayloads = new HashMap<MetricsNode, MetricsNode>();
        }
    }
}
