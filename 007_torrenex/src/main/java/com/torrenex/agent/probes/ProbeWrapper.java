package com.torrenex.agent.probes;

import com.torrenex.agent.base.events.buffer.ContextProbe;
import com.torrenex.agent.base.probe2.AbstractProbe;

/**
 * Puts a probe that has no probe context of its own among the instrumentation targets.
 */
public class ProbeWrapper extends ContextProbe {

    /**
     * The id of a wrapped probe that is no probe type of its own.
     */
    public static final int DEFAULT_PRIORITY = -40;

    public ProbeWrapper(AbstractProbe target, int id) {
        super(target, id);
    }
}
