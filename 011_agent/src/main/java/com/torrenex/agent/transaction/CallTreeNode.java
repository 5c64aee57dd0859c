package com.torrenex.agent.transaction;

import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.recorder.PayloadContext;
import com.torrenex.agent.tree.TreeNode;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the transaction call tree: a transaction under a policy, with its calls, their total time
 * in nanoseconds and the payloads that probes recorded in it. Transaction and policy make a node's key
 * among its siblings. A node that a running transaction holds as its trace links only to its parent,
 * without being the parent's child; {@link #getTrace()} gives that chain.
 */
public class CallTreeNode extends TreeNode<CallTreeNode> {

    private TransactionInfo info;
    private String policyType;
    private long count;
    private long time;
    private int sessionId;
    private CallTreeNode sessionNode;
    private Map<Payload, Payload> payloads;

    public CallTreeNode() {
    }

    public CallTreeNode(CallTreeNode parent, TransactionInfo info, String policyType) {
        super(parent);
        this.info = info;
        this.policyType = policyType;
    }

    /**
     * A node with the transaction and policy, to look up or create the equal child.
     */
    public CallTreeNode createNode(TransactionInfo info, String policyType) {
        return new CallTreeNode(null, info, policyType);
    }

    @Override
    protected CallTreeNode createChildInt(CallTreeNode template) {
        return template == null ? new CallTreeNode() : new CallTreeNode(null, template.info, template.policyType);
    }

    public TransactionInfo getInfo() {
        return info;
    }

    public String getPolicyTypeString() {
        return policyType;
    }

    public long getCount() {
        return count;
    }

    public long getTime() {
        return time;
    }

    /**
     * Adds calls and their time.
     */
    public void addCalls(long count, long time) {
        this.count += count;
        this.time += time;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public CallTreeNode getSessionNode() {
        return sessionNode;
    }

    public void setSessionNode(CallTreeNode sessionNode) {
        this.sessionNode = sessionNode;
    }

    /**
     * The nodes from the outermost transaction down to this one; the root, which has no transaction,
     * is left out.
     */
    public Deque<CallTreeNode> getTrace() {
        Deque<CallTreeNode> trace = new ArrayDeque<CallTreeNode>();
        for (CallTreeNode node = this; node != null && node.info != null; node = node.getParent()) {
            trace.addFirst(node);
        }
        return trace;
    }

    public void removeAllChildren() {
        children = null;
    }

    /**
     * Adds the payload to the equal one of this node, else a copy of it if the context admits another
     * payload here; returns the payload that holds it.
     */
    public Payload addPayload(Payload payload, PayloadContext context) {
        if (payloads == null) {
            payloads = new LinkedHashMap<Payload, Payload>();
        }
        Payload existing = payloads.get(payload);
        if (existing != null) {
            existing.add(payload);
            return existing;
        }
        if (!context.admit(payloads.size())) {
            return payload;
        }
        Payload copy = payload.copy();
        payloads.put(copy, copy);
        return copy;
    }

    public Collection<Payload> getPayloads() {
        return payloads == null ? Collections.<Payload> emptySet() : payloads.keySet();
    }

    /**
     * Adds the calls, time, payloads and children of the other tree to this one.
     */
    public void merge(CallTreeNode other, PayloadContext context) {
        addCalls(other.count, other.time);
        for (Payload payload : other.getPayloads()) {
            addPayload(payload, context);
        }
        for (CallTreeNode child : other.children()) {
            getOrCreateChild(child).merge(child, context);
        }
    }

    @Override
    public int compareTo(CallTreeNode o) {
        String name = info == null ? null : info.getName();
        String other = o.info == null ? null : o.info.getName();
        return name == null ? (other == null ? 0 : -1) : (other == null ? 1 : name.compareTo(other));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CallTreeNode)) {
            return false;
        }
        CallTreeNode that = (CallTreeNode) o;
        return (info == null ? that.info == null : info.equals(that.info))
                && (policyType == null ? that.policyType == null : policyType.equals(that.policyType));
    }

    @Override
    public int hashCode() {
        return 31 * (info == null ? 0 : info.hashCode()) + (policyType == null ? 0 : policyType.hashCode());
    }

    @Override
    public String toString() {
        return info == null ? "root" : info.getName() + " [" + policyType + "]: " + count + " calls, " + time + " ns";
    }
}
