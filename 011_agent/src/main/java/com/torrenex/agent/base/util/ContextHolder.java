package com.torrenex.agent.base.util;

/**
 * Receives the outcome of an asynchronous operation for its payload, such as the response of an
 * HTTP request: a status or a failure.
 */
public abstract class ContextHolder<P> {

    public abstract void onStatus(P payload, int status);

    public abstract void onError(P payload, Throwable error);

    /**
     * Reports the outcome as a status (an Integer, a missing status counts as 0) or as a failure
     * (a Throwable).
     */
    public void set(P payload, Object outcome) {
        if (outcome instanceof Throwable) {
            onError(payload, (Throwable) outcome);
        } else {
            onStatus(payload, outcome instanceof Integer ? (Integer) outcome : 0);
        }
    }
}
