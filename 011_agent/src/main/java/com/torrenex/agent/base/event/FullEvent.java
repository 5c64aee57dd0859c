/*
 * Extra values live in an array sized by the descriptor count given at creation.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.probe2.ProbeEntry;

public class FullEvent extends DurationEvent {
    private final Object[] slots;

    FullEvent(int type, int fieldCount) {
        super(type);
        this.slots = new Object[fieldCount];
    }

    @Override
    public void setValueAt(int i, Object value) {
        slots[i] = value;
    }

    @Override
    public Object valueAt(int i) {
        // Reads past the array give null, and stored values pass through ProbeEntry.unwrapName;
        // writes get no such bounds check.
        return slots == null || i >= slots.length ? null : ProbeEntry.unwrapName(slots[i]);
    }

}
