package com.torrenex.agent.base.cpu;

import com.torrenex.agent.base.SplitDispatch;

/**
 * CPU profiling set-up of the attach mode.
 */
public class CpuProfiling {

    private CpuProfiling() {
    }

    /**
     * Turns on the split dispatch that the CPU hooks and the interception ids depend on; the native
     * agent then switches the hooks through Agent.switchAttachState.
     */
    public static void initialize() {
        SplitDispatch.setEnabled(true);
    }
}
