/*
 * Record event that stores the secondary events set on it, so writeEvent and accept see them; null
 * means none.
 */
package com.torrenex.agent.base.event;

public class SecondaryRecordEvent extends RecordEvent {
    private SecondaryEvent[] secondary;

    public SecondaryRecordEvent(int type) {
        super(type);
    }

    @Override
    public SecondaryEvent[] getSecondary() {
        return secondary;
    }

    @Override
    public BaseProbeEvent setSecondary(SecondaryEvent[] secondaryEvents) {
        this.secondary = secondaryEvents;
        return this;
    }

}
