package com.torrenex.agent.transactions;

import com.torrenex.agent.TransactionSessionRecorder;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.execution.AgentExecution;
import com.torrenex.agent.recorder.TransactionRecorder;

import org.jetbrains.annotations.Nullable;

/**
 * The recorder of the transaction probes: it hands a probe's finished call to the transaction
 * recorder of the thread, which adds it to the running transaction and counts it.
 */
public class ProbeRecorder extends EventRecorder {

    public ProbeRecorder(AbstractProbe2 owner, ProbeDescriptor descriptor, int flags, ProbeContext probeContext) {
        super(owner, descriptor, flags, probeContext);
    }

    // The probes' calls are timed by the transaction recorder of their thread, where the profiler
    // reads the native thread context: each node gets the start of its timing.

    @Override
    public ProbeBackend currentTime() {
        return ProviderRegistry.getCurrent();
    }

    @Override
    public void recordAlloc(MetricsNode node) {
        ThreadContext.markNanoTime(node);
    }

    @Override
    public void recordFree(MetricsNode node) {
        ThreadContext.markNanoTime(node);
    }

    @Override
    public void recordRelease(MetricsNode node) {
        ThreadContext.markNanoTime(node);
    }

    @Override
    public void recordDestroy(MetricsNode node) {
        ThreadContext.markNanoTime(node);
    }

    @Override
    public void recordWithCount(MetricsNode node, int currentCount) {
        ThreadContext.markNanoTime(node);
    }

    @Override
    public void recordWithSize(MetricsNode node, int allocationSize) {
        ThreadContext.markNanoTime(node);
    }

    /**
     * Whether the probe records for the thread of the recorder: not for the agent's own work.
     */
    public boolean isRecording(@Nullable TransactionRecorder recorder) {
        return recorder != null && !AgentExecution.isRunning();
    }

    /**
     * A finished SQL statement, with the URL of its connection.
     */
    public void recordSql(TransactionRecorder recorder, MetricsNode statement, @Nullable String url,
            TransactionRecorder.CounterUpdater counter) {
        recorder.recordPayload(statement, url == null || url.isEmpty() ? null : url, counter);
    }

    /**
     * A finished NoSQL statement.
     */
    public void recordStatement(ProbeBackend recorder, MetricsNode statement, TransactionRecorder.CounterUpdater counter) {
        ThreadContext.finishTiming(statement);
        recorderOf(recorder).recordPayload(statement, null, counter);
    }

    /**
     * A finished HTTP request; a null backend stands for the current thread.
     */
    public void recordRequest(@Nullable ProbeBackend backend, MetricsNode request, TransactionRecorder.CounterUpdater counter) {
        recorderOf(backend).recordRequest(request, counter);
    }

    private static TransactionRecorder recorderOf(@Nullable ProbeBackend backend) {
        return backend instanceof TransactionRecorder ? (TransactionRecorder) backend
                : TransactionSessionRecorder.getInstance().getCurrentThread();
    }
}
