package com.torrenex.agent.base.probe.builtin.netty;

/**
 * Carries the tracking of a Netty task: the call site recorded for the task's argument is entered
 * on the thread that runs it, and left when it returns. Executor tracking is the tracker.
 */
public interface NettyTracker {

    void releaseCallSite(Object argument);

    void unwindScope();
}
