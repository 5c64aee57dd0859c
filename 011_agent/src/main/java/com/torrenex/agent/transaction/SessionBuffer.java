package com.torrenex.agent.transaction;

import com.torrenex.agent.recorder.PayloadContext;

/**
 * A call tree that collects transactions between two harvests: the transactions that ran on a thread
 * (active) or the parts that ran asynchronously.
 */
public class SessionBuffer {

    private final boolean active;
    private final CallTreeNode root;

    public SessionBuffer(boolean active) {
        this(active, new CallTreeNode());
    }

    /**
     * A buffer that goes on from the tree collected so far.
     */
    public SessionBuffer(boolean active, CallTreeNode root) {
        this.active = active;
        this.root = root;
    }

    public boolean isActive() {
        return active;
    }

    public CallTreeNode getRoot() {
        return root;
    }

    /**
     * Adds the transactions of the other buffer to this one.
     */
    public void add(SessionBuffer other) {
        root.merge(other.root, PayloadContext.getInstance());
    }

    public boolean isEmpty() {
        return root.getChildCount() == 0;
    }
}
