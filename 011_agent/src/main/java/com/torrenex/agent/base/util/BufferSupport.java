package com.torrenex.agent.base.util;

import com.torrenex.agent.base.probe2.ProbeRegistry;

/**
 * The buffers through which the probes hand their data to the native agent.
 */
public class BufferSupport {

    private BufferSupport() {
    }

    /**
     * Binds the natives that fill and read the buffers, before the first probe data is recorded.
     */
    public static void initialize(boolean cpu) {
        ProbeRegistry.AgentNatives.load();
    }

    /**
     * Hands the pending probe descriptors to the native agent.
     */
    public static void flush() {
        ProbeRegistry.flushDescriptors();
    }
}
