package com.torrenex.agent.runtime;

import com.torrenex.agent.base.ProviderRegistry;

/**
 * Returns the agent's runtime to the state the native profiler expects when it takes over.
 */
public class RuntimeReset {

    private RuntimeReset() {
    }

    /**
     * The probes go back to the profiler's thread contexts as their backend.
     */
    public static void reset() {
        ProviderRegistry.setProvider(new ProviderRegistry.DefaultProvider());
    }
}
