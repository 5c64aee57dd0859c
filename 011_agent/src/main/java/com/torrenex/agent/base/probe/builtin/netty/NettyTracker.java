package com.torrenex.agent.base.probe.builtin.netty;

/**
 * Carries the tracking of a Netty event loop task: started with the task's argument on the thread
 * that runs it, and stopped when it returns.
 */
public interface NettyTracker {

    void start(Object argument);

    void stop();
}
