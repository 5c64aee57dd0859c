package com.torrenex.agent.base.event;

/**
 * The THROUGHPUT record variant: it keeps the flags, which hold the number of events it stands
 * for.
 */
public class ThroughputRecordEvent extends RecordEvent {
    private int flags;

    ThroughputRecordEvent(int type) {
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
