/*
 * Holds one extra value at index 0; writes to other indexes are ignored, and reads there give
 * null.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.probe2.ProbeEntry;

public class SingleObjectEvent extends DurationEvent {
    private Object value;

    public SingleObjectEvent(int type) {
        super(type);
    }

    @Override
    public void setValueAt(int i, Object value1) {
        if (i == 0) {
            value = value1;
        }
    }

    @Override
    public Object valueAt(int i) {
        // The stored value passes through ProbeEntry.unwrapName.
        return i == 0 ? ProbeEntry.unwrapName(value) : null;
    }
}
