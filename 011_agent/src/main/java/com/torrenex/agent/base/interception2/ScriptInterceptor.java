/*
 * Runs a configured script at the outermost intercepted call on a thread to describe the call's
 * arguments, and turns that description into a payload. onEnter counts depth in the shared
 * ThreadCallState. For the outermost call of an active probe, it resolves the script and starts a
 * payload. onExit and onError both call endSpan, which unwinds the depth and records the payload
 * once the starting call returns.
 */
package com.torrenex.agent.base.interception2;

import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.callback.ArgsDescriber;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.interception2.InterceptorConfigurator.ThreadCallState;
import com.torrenex.agent.base.probe3.Payload;
import com.torrenex.agent.trigger.TraceLog;

import org.jetbrains.annotations.Nullable;

class ScriptInterceptor implements MethodInterceptor {

    private final ThreadLocal<ThreadCallState> threadState;
    private final String scriptName;
    private final int methodId;
    private final ProbeContext probe;
    private final int traceId;
    /**
     * The configurator's flag bit, or 0 when payloads are annotated; it is passed along with each
     * recorded payload.
     */
    private final int slot;
    private final boolean recordStack;

    public ScriptInterceptor(ThreadLocal<ThreadCallState> threadState, String scriptName, int methodId, ProbeContext probe, int traceId, int slot,
            boolean recordStack) {
        this.threadState = threadState;
        this.scriptName = scriptName;
        this.methodId = methodId;
        this.probe = probe;
        this.traceId = traceId;
        this.slot = slot;
        this.recordStack = recordStack;
    }

    @Override
    public void onEnter(Class c, ScriptResolver resolver, Object o, Object[] args, int id) throws Exception {
        try {
            ThreadCallState ts = threadState.get();
            // Depth is entered before the activity check, so exit and error, which always leave,
            // keep the depth balanced.
            boolean outermost = ts.enter();
            // While the probe is disabled, entry is counted in the thread depth but no payload is started.
            if (!probe.isActive()) {
                return;
            }
            if (outermost) {
                String value = resolveScript(c, resolver, o, args);
                // A null description starts no payload, so the matching leave returns null and
                // nothing is recorded.
                if (value != null) {
                    startSpan(value, ts);
                }
            }
        } catch (Throwable t) {
            // Failures are printed to TraceLog.out instead of thrown, so the intercepted method
            // carries on.
            t.printStackTrace(TraceLog.out);
        }
    }

    @Nullable
    private String resolveScript(Class c, ScriptResolver resolver, Object o, Object[] args) throws Exception {
        String value = null;
        ArgsDescriber describer = resolver.resolve(scriptName, methodId);
        // When no describer exists for this script and number, the result is null.
        if (describer != null) {
            value = describer.describeArgs(GlobalContextStore.getInstance(), c, o, args);
        }
        return value;
    }

    private void startSpan(String value, ThreadCallState ts) {
        Payload payload = new Payload(probe, value, traceId);
        // The header is written first; start then stores the payload and fixes baseDepth at the
        // depth before this call.
        ts.probes.writeHeader(payload);
        ts.start(payload);
    }

    @Override
    public void onExit(Object retVal, Class c, ScriptResolver resolver, int id) throws Exception {
        endSpan();
    }

    @Override
    public void onError(Throwable t, Class c, ScriptResolver resolver, int id) throws Exception {
        endSpan();
    }

    @Override
    public void release() {
        probe.flushRecords();
    }

    // records the payload once the outermost intercepted call has returned
    private void endSpan() {
        ThreadCallState ts = threadState.get();
        Payload next = ts.leave();
        if (next != null) {
            // The payload is recorded with its size and slot, then as a node event, then as a copy
            // with heap data, and finally the node event itself is recorded.
            probe.getCollector().recordWithSize(next, slot);
            ThreadContext probes = ts.probes;
            RecordEvent e = probe.recordNodeWithKind(probes, next, 0, null);
            probe.getCollector().recordNodeWithHeap(probes, next.copy(), recordStack);
            probe.record(probes, e);
        }
    }
}
