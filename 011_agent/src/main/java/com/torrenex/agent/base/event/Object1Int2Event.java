/*
 * Stores an object at index 0 and ints at indexes 1 and 2. Unlike Int1Object2Event, valueAt
 * returns the object as stored, without unwrapping.
 */
package com.torrenex.agent.base.event;

public class Object1Int2Event extends DurationEvent {
    private Object objectValue;
    private int intValue;
    private int secondIntValue;

    Object1Int2Event(int type) {
        super(type);
    }

    @Override
    public void setValueAt(int i, Object value) {
        if (i == 0) {
            this.objectValue = value;
        } else if (i == 1) {
            // Indexes 1 and 2 unbox their value, so a null or non-Integer throws here.
            this.intValue = (int) value;
        } else if (i == 2) {
            this.secondIntValue = (int) value;
        }
    }

    @Override
    public void setIntValueAt(int i, int value) {
        if (i == 0) {
            // An int aimed at index 0 is kept boxed in the object slot.
            this.objectValue = value;
        } else if (i == 1) {
            this.intValue = value;
        } else if (i == 2) {
            this.secondIntValue = value;
        }
    }

    @Override
    public int getAdditionalInt(int i) {
        // Slot 0 is an object, so it reports 0, as do indexes past slot 2.
        return i == 1 ? intValue : i == 2 ? secondIntValue : 0;
    }

    @Override
    public Object valueAt(int i) {
        if (i == 0) {
            return objectValue;
        } else if (i == 1) {
            return intValue;
        } else if (i == 2) {
            return secondIntValue;
        }
        // Indexes outside 0 to 2 read as null.
        return null;
    }

}
