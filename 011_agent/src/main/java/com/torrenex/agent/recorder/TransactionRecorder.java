package com.torrenex.agent.recorder;

import com.torrenex.agent.TransactionSessionRecorder;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.ProbeVersion;
import com.torrenex.agent.base.probe2.AbbrevCodec;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.BranchPayload;
import com.torrenex.agent.payload.LeafPayload;
import com.torrenex.agent.stats.TransactionStats;
import com.torrenex.agent.tracking.Transaction;
import com.torrenex.agent.transaction.CallTreeNode;
import com.torrenex.agent.transaction.SessionBuffer;
import com.torrenex.agent.transaction.TransactionInfo;
import com.torrenex.agent.transactions.HttpRequestHandle;
import com.torrenex.agent.tree.policy.PolicyType;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

/**
 * The transaction recording of one thread: the transactions running on it, and what ended since the
 * last harvest (the call tree with the payloads, the statistics per transaction, the payloads that
 * ended outside their transaction and the probes' counters). As the thread's probe backend, it gives
 * the probes' calls to the running transaction. The thread records, a harvest drains; both lock the
 * recorder.
 */
public class TransactionRecorder implements ProbeBackend {

    /**
     * Counts a probe's call into the probe's counter slots; recorded tells whether a running
     * transaction recorded the call.
     */
    public interface CounterUpdater {
        void update(long[] counts, MetricsNode entry, boolean recorded);
    }

    /** Number of probe counter slots. */
    public static final int COUNTER_SLOTS = 16;

    private final WeakReference<Thread> thread;
    private final Deque<Transaction> transactions = new ArrayDeque<Transaction>();
    private final long[] probeStats = new long[COUNTER_SLOTS];
    private final Map<Object, String> strings = new WeakHashMap<Object, String>();
    private SessionBuffer activeBuffer = new SessionBuffer(true);
    private SessionBuffer asyncBuffer = new SessionBuffer(false);
    private Map<String, TransactionStats> stats = new HashMap<String, TransactionStats>();
    private Map<MetricsNode, MetricsNode> asyncPayloads = new HashMap<MetricsNode, MetricsNode>();
    private long trackingSequence;

    public TransactionRecorder(Thread thread) {
        this.thread = new WeakReference<Thread>(thread);
    }

    /**
     * The thread, null once it was collected.
     */
    @Nullable
    public Thread getThread() {
        return thread.get();
    }

    /**
     * Texts the probes keep per object of the thread, such as the URL of a JDBC connection.
     */
    public Map<Object, String> getStrings() {
        return strings;
    }

    /**
     * The key of a transaction's statistics.
     */
    public static String keyOf(TransactionInfo info) {
        return info.getTypeId() + ":" + info.getName();
    }

    /**
     * The key of the outermost running transaction, which a page served in it reports its load time
     * under; null outside a transaction.
     */
    @Nullable
    public synchronized String getKey() {
        Transaction outermost = transactions.peekLast();
        return outermost == null ? null : keyOf(outermost.getInfo());
    }

    @Nullable
    public synchronized Transaction getCurrentTransaction() {
        return transactions.peek();
    }

    /**
     * Starts a transaction on this thread, inside the running one if any; with newTransaction false, a
     * call inside a running transaction starts none. A null name starts none.
     *
     * @return the tracking id of the transaction, 0 if none was started.
     */
    public synchronized long beginTransaction(String name, Object reference, TransactionType type, boolean newTransaction,
            PolicyDef policy, TransactionDef definition) {
        if (name == null || (!newTransaction && !transactions.isEmpty())) {
            return 0L;
        }
        TransactionInfo info = TransactionSessionRecorder.getInstance().internInfo(new TransactionInfo().init(name, type.getId()));
        Transaction parent = transactions.peek();
        transactions.push(new Transaction(info, policy, definition, parent == null ? null : parent.getCallTrace(),
                System.nanoTime()));
        return ++trackingSequence;
    }

    /**
     * Ends the innermost running transaction with the result of its call (a Throwable for a failed
     * one): judges it by its policy, and adds it, its payloads and its statistics to the data of the
     * next harvest.
     */
    public synchronized void endTransaction(Object exitData) {
        Transaction transaction = transactions.poll();
        if (transaction == null) {
            return;
        }
        long duration = System.nanoTime() - transaction.getStartNanos();
        PolicyDef policy = transaction.getPolicy();
        String error = null;
        if (exitData instanceof Throwable) {
            error = policy != null ? policy.getUsedError(exitData) : exitData.getClass().getName();
        } else if (policy != null && ((policy.isLoggedErrorAsError() && transaction.getErrors() > 0)
                || (policy.isLoggedWarningAsError() && transaction.getWarnings() > 0))) {
            error = "logged error";
        }
        PolicyType policyType;
        if (policy != null) {
            policyType = policy.getPolicyHandler().evaluate(error, duration, transaction.getInfo()).getTransactionTreePolicyType();
        } else {
            policyType = error != null ? PolicyType.ERROR : PolicyType.NORMAL;
        }

        CallTreeNode node = activeBuffer.getRoot();
        for (CallTreeNode traceNode : transaction.getCallTrace().getTrace()) {
            String nodePolicy = traceNode == transaction.getCallTrace() ? policyType.getKey() : PolicyType.NORMAL.getKey();
            node = node.getOrCreateChild(node.createNode(traceNode.getInfo(), nodePolicy));
        }
        node.addCalls(1, duration);
        PayloadContext context = PayloadContext.getInstance();
        LeafPayload leafPayload = new LeafPayload();
        BranchPayload branchPayload = new BranchPayload();
        for (Transaction.RecordedPayload payload : transaction.getPayloads()) {
            if (payload.server == null) {
                TransactionSessionRecorder.addPayload(node, payload.node, payload.exceptionMessage, leafPayload, branchPayload, context);
            } else {
                leafPayload.init(payload.node, payload.exceptionMessage).setOtherServer(context.intern(payload.server));
                node.addPayload(leafPayload, context);
            }
        }

        TransactionStats transactionStats = statsOf(keyOf(transaction.getInfo()));
        transactionStats.record(duration, policyType);
        transactionStats.addLogged(transaction.getWarnings(), transaction.getErrors());
    }

    private TransactionStats statsOf(String key) {
        TransactionStats transactionStats = stats.get(key);
        if (transactionStats == null) {
            transactionStats = new TransactionStats();
            stats.put(key, transactionStats);
        }
        return transactionStats;
    }

    /**
     * Records a page load time that a browser reported for the transaction with the key.
     */
    public synchronized void recordDuration(String key, long nanos) {
        if (key != null) {
            statsOf(key).recordLoadTime(nanos);
        }
    }

    /**
     * A warning was logged on the thread.
     */
    public synchronized void recordWarning() {
        Transaction transaction = transactions.peek();
        if (transaction != null) {
            transaction.addWarning();
        }
    }

    /**
     * An error was logged on the thread.
     */
    public synchronized void recordError() {
        Transaction transaction = transactions.peek();
        if (transaction != null) {
            transaction.addError();
        }
    }

    /**
     * Records a probe's finished call as a payload of the running transaction, and counts it.
     *
     * @param server where the call went, such as a JDBC URL; may be null.
     */
    public synchronized void recordPayload(MetricsNode entry, @Nullable String server, TransactionRecorder.CounterUpdater counter) {
        Transaction transaction = transactions.peek();
        if (transaction != null) {
            transaction.addPayload(copyOf(entry), null, server);
        }
        if (counter != null) {
            counter.update(probeStats, entry, transaction != null);
        }
    }

    /**
     * Records a finished request. A request that its transaction started but that ended outside it
     * (on another thread or after the transaction) goes to the asynchronous payloads under the
     * transaction's trace.
     */
    public synchronized void recordRequest(MetricsNode entry, TransactionRecorder.CounterUpdater counter) {
        Transaction transaction = transactions.peek();
        if (entry instanceof HttpRequestHandle) {
            HttpRequestHandle handle = (HttpRequestHandle) entry;
            if (handle.getTransaction() != null && handle.getTransaction() != transaction) {
                MetricsNode existing = asyncPayloads.get(entry);
                if (existing != null) {
                    existing.accumulate(entry);
                } else {
                    MetricsNode copy = copyOf(entry);
                    asyncPayloads.put(copy, copy);
                }
                if (counter != null) {
                    counter.update(probeStats, entry, handle.isTracked());
                }
                return;
            }
        }
        recordPayload(entry, null, counter);
    }

    /**
     * Records a request that did not finish, with the error slots of the counter.
     */
    public synchronized void recordUnfinished(MetricsNode entry, boolean recording, TransactionRecorder.CounterUpdater counter) {
        Transaction transaction = transactions.peek();
        if (recording && transaction != null) {
            transaction.addPayload(copyOf(entry), "unfinished", null);
        }
        if (counter != null) {
            counter.update(probeStats, entry, recording && transaction != null);
        }
    }

    private static MetricsNode copyOf(MetricsNode entry) {
        return (MetricsNode) entry.clone();
    }

    /**
     * Adds the probes' counters of this thread to the array.
     */
    public synchronized void addProbeStats(long[] target) {
        for (int i = 0; i < Math.min(target.length, probeStats.length); i++) {
            target[i] += probeStats[i];
        }
    }

    /**
     * Moves what ended since the last harvest into the harvest's buffers, and starts anew.
     */
    public synchronized void drainTo(SessionBuffer sessionBuffer, Map<String, TransactionStats> stats, SessionBuffer asyncBuffer,
            Map<MetricsNode, MetricsNode> asyncPayloads) {
        sessionBuffer.add(activeBuffer);
        asyncBuffer.add(this.asyncBuffer);
        for (Map.Entry<String, TransactionStats> entry : this.stats.entrySet()) {
            TransactionStats existing = stats.get(entry.getKey());
            if (existing != null) {
                existing.add(entry.getValue());
            } else {
                stats.put(entry.getKey(), entry.getValue());
            }
        }
        for (MetricsNode node : this.asyncPayloads.values()) {
            MetricsNode existing = asyncPayloads.get(node);
            if (existing != null) {
                existing.accumulate(node);
            } else {
                asyncPayloads.put(node, node);
            }
        }
        activeBuffer = new SessionBuffer(true);
        this.asyncBuffer = new SessionBuffer(false);
        this.stats = new HashMap<String, TransactionStats>();
        this.asyncPayloads = new HashMap<MetricsNode, MetricsNode>();
    }

    // the probe backend: probe calls are timed here and reach the running transaction through
    // the probe recorder; there are no native call sites or interception ids.

    @Override
    public synchronized boolean isActive() {
        return !transactions.isEmpty();
    }

    @Override
    public long registerSource(ProbeVersion version, int extraFlags, boolean sampled) {
        return 0L;
    }

    @Override
    public long registerSourceSampled(ProbeVersion version, int extraFlags, boolean sampled, boolean verbose) {
        return 0L;
    }

    @Override
    public long registerMethod(int sourceTypeId, String methodName, int returnTypeFlag, boolean sampled) {
        return 0L;
    }

    @Override
    @Nullable
    public TraceNode startTransaction(boolean verbose, boolean callArgs, int obtainRef) {
        return null;
    }

    @Override
    @Nullable
    public TraceNode findTransaction(boolean sampled, boolean recordedArgAvail, int returnPresence) {
        return null;
    }

    @Override
    public void beginPhase(MetricsNode callNode, int isLast) {
        ThreadContext.markNanoTime(callNode);
    }

    /**
     * Starts the timing of a probe's call and ties a request to the running transaction.
     */
    @Override
    public void completeTransaction(TraceNode probeNode, MetricsNode callNode, int attrNames) {
        if (callNode instanceof HttpRequestHandle) {
            Transaction transaction = getCurrentTransaction();
            ((HttpRequestHandle) callNode).setTransaction(transaction, transaction != null);
        }
        ThreadContext.markNanoTime(callNode);
    }

    @Override
    public long currentTimeNanos() {
        return System.nanoTime();
    }

    @Override
    public long registerMetricSampled(String metricName, int unit, boolean millis, boolean trace) {
        return 0L;
    }

    @Override
    public long registerMetric(String metricName, int unit, boolean millis) {
        return 0L;
    }

    @Override
    public boolean storeValue(long valueId, Object object) {
        return object != null;
    }

    @Override
    public boolean storeValueIfAbsent(long keyId, Object key, boolean logNewSession) {
        return key != null;
    }

    @Override
    @Nullable
    public AbbrevCodec findSession(String sessionId, String sessionManagerName, boolean createIfNeeded) {
        return null;
    }

    @Override
    public void flush() {
    }
}
