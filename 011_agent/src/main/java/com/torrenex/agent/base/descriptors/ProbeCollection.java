package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.event.BaseProbeEvent;

/**
 * The recorded events of a probe.
 */
public abstract class ProbeCollection implements Iterable<BaseProbeEvent> {

    public abstract void add(BaseProbeEvent event);

    public abstract int size();

    /**
     * A new, empty collection of the same kind.
     */
    public abstract ProbeCollection copy();
}
