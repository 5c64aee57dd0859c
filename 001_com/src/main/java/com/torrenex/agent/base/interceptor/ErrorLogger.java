package com.torrenex.agent.base.interceptor;

/**
 * Reports errors of the agent's own code on standard error.
 */
public class ErrorLogger {

    public static void log(Throwable t) {
        System.err.println("Agent> " + t);
        t.printStackTrace();
    }
}
