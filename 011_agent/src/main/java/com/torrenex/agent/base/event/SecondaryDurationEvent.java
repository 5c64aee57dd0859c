/*
 * Duration event that keeps the secondary events read for it, replacing the base class's
 * discarding pair; the array reference is stored as given.
 */
package com.torrenex.agent.base.event;

public class SecondaryDurationEvent extends DurationEvent {
    private SecondaryEvent[] secondary;

    public SecondaryDurationEvent(int type) {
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
