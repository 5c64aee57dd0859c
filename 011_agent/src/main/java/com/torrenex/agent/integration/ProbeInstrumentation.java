package com.torrenex.agent.integration;

import com.torrenex.agent.transactions.probes.LoggingProbe;

/**
 * The transaction probes' instrumentation as a whole.
 */
public class ProbeInstrumentation {

    private ProbeInstrumentation() {
    }

    /**
     * Stops the probes that record into transactions without the probe callees: the log counting.
     */
    public static void shutdown() {
        LoggingProbe.setEnabled(false);
    }
}
