package com.torrenex.agent.execution;

import java.util.concurrent.Callable;

/**
 * Runs the agent's own work on a monitored thread, marked so that the agent's probes can leave it out.
 */
public class AgentExecution {

    private static final ThreadLocal<Boolean> running = new ThreadLocal<Boolean>();

    private AgentExecution() {
    }

    public static <T> T run(Callable<T> work) throws Exception {
        Boolean outer = running.get();
        running.set(Boolean.TRUE);
        try {
            return work.call();
        } finally {
            running.set(outer);
        }
    }

    /**
     * Whether the current thread runs the agent's own work.
     */
    public static boolean isRunning() {
        return running.get() != null;
    }
}
