package com.torrenex.agent.base.core.split;

/**
 * The call site and thread of the calling agent that a remote call carried.
 */
public class RemoteCallSplit {

    private final int siteId;
    private final long threadId;
    private long invocationId;

    public RemoteCallSplit(int siteId, long threadId) {
        this.siteId = siteId;
        this.threadId = threadId;
    }

    public int getSiteId() {
        return siteId;
    }

    public long getThreadId() {
        return threadId;
    }

    public long getInvocationId() {
        return invocationId;
    }

    public void setInvocationId(long invocationId) {
        this.invocationId = invocationId;
    }
}
