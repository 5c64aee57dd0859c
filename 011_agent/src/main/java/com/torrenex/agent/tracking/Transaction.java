package com.torrenex.agent.tracking;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.transaction.CallTreeNode;
import com.torrenex.agent.transaction.TransactionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction running on a thread: what it is, its definition and policy, when it started, the
 * trace from the outermost transaction down to it, and what probes recorded while it ran.
 */
public class Transaction {

    private final TransactionInfo info;
    private final PolicyDef policy;
    private final TransactionDef definition;
    private final long startNanos;
    private final CallTreeNode callTrace;
    private final List<RecordedPayload> payloads = new ArrayList<RecordedPayload>();
    private long warnings;
    private long errors;

    public Transaction(TransactionInfo info, PolicyDef policy, TransactionDef definition, CallTreeNode parentTrace, long startNanos) {
        this.info = info;
        this.policy = policy;
        this.definition = definition;
        this.startNanos = startNanos;
        this.callTrace = new CallTreeNode(parentTrace, info, null);
    }

    public TransactionInfo getInfo() {
        return info;
    }

    public PolicyDef getPolicy() {
        return policy;
    }

    public TransactionDef getDefinition() {
        return definition;
    }

    public long getStartNanos() {
        return startNanos;
    }

    /**
     * The node of this transaction in the trace of the thread's running transactions.
     */
    public CallTreeNode getCallTrace() {
        return callTrace;
    }

    /**
     * Keeps a payload (a probe's call tree node) with the error message of a failed call and the
     * server it went to, both may be null.
     */
    public void addPayload(MetricsNode node, String exceptionMessage, String server) {
        payloads.add(new RecordedPayload(node, exceptionMessage, server));
    }

    /**
     * The payloads in the order they were recorded.
     */
    public List<RecordedPayload> getPayloads() {
        return payloads;
    }

    public void addWarning() {
        warnings++;
    }

    public void addError() {
        errors++;
    }

    public long getWarnings() {
        return warnings;
    }

    public long getErrors() {
        return errors;
    }

    /**
     * A probe's call tree node, with the error message of a failed call and the server it went to.
     */
    public static class RecordedPayload {
        public final MetricsNode node;
        public final String exceptionMessage;
        public final String server;

        RecordedPayload(MetricsNode node, String exceptionMessage, String server) {
            this.node = node;
            this.exceptionMessage = exceptionMessage;
            this.server = server;
        }
    }
}
