/*
 * Record-side counterpart of FullEvent, keeping extra values in an array sized at creation.
 */
package com.torrenex.agent.base.event;

public class FullRecordEvent extends RecordEvent {
    private final Object[] slots;

    FullRecordEvent(int type, int fieldCount) {
        super(type);
        this.slots = new Object[fieldCount];
    }

    @Override
    public void setValueAt(int i, Object value) {
        slots[i] = value;
    }

    @Override
    public Object valueAt(int i) {
        // Out-of-range reads give null; stored values are returned as is, without unwrapping.
        return slots == null || i >= slots.length ? null : slots[i];
    }
}
