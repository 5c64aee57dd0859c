/*
 * Record-side twin of Int1Object2Event with the same slot layout, except that objects are returned
 * exactly as stored, without unwrapping.
 */
package com.torrenex.agent.base.event;

public class Int1Object2RecordEvent extends RecordEvent {
    private int intValue;
    private Object objectValue;
    private Object secondObjectValue;

    Int1Object2RecordEvent(int type) {
        super(type);
    }

    @Override
    public void setValueAt(int i, Object value) {
        if (i == 0) {
            // A null or non-Integer value at index 0 fails this cast.
            this.intValue = (int) value;
        } else if (i == 1) {
            this.objectValue = value;
        } else if (i == 2) {
            this.secondObjectValue = value;
        }
    }

    @Override
    public void setIntValueAt(int i, int value) {
        // Only index 0 holds an int, so other indexes are ignored.
        if (i == 0) {
            this.intValue = value;
        }
    }

    @Override
    public int getAdditionalInt(int i) {
        return i == 0 ? intValue : 0;
    }

    @Override
    public Object valueAt(int i) {
        if (i == 0) {
            return intValue;
        } else if (i == 1) {
            return objectValue;
        } else if (i == 2) {
            return secondObjectValue;
        }
        return null;
    }
}
