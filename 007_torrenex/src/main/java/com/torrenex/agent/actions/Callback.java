/*
 * Hook for triggers that can run deferred; runTriggers calls executeDeferred instead of execute
 * when asked.
 */
package com.torrenex.agent.actions;

public interface Callback {
    void executeDeferred();
}
