package com.torrenex.agent.base.event;

/**
 * The THROUGHPUT variant: it keeps the flags, which hold the number of events it stands for.
 */
public class ThroughputEvent extends DurationEvent {
    private int flags;

    ThroughputEvent(int type) {
        super(type);
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public BaseProbeEvent withFlags(int flags) {
        this.flags = flags;
        return this;
    }
}
