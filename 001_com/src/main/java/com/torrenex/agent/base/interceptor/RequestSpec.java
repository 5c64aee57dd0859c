package com.torrenex.agent.base.interceptor;

/**
 * A call site and the invocation in it.
 */
public class RequestSpec {

    private final int siteId;
    private final long invocationId;
    private final int flags;

    private RequestSpec(int siteId, long invocationId, int flags) {
        this.siteId = siteId;
        this.invocationId = invocationId;
        this.flags = flags;
    }

    public static RequestSpec create(int siteId, long invocationId, int flags) {
        return new RequestSpec(siteId, invocationId, flags);
    }

    public int getSiteId() {
        return siteId;
    }

    public long getInvocationId() {
        return invocationId;
    }

    /**
     * The text the site is entered under: site, invocation and flags.
     */
    @Override
    public String toString() {
        return siteId + ":" + invocationId + ":" + flags;
    }
}
