/*
 * Stores ints at indexes 0 and 1 and an object at index 2. getAdditionalInt reports 0 for index 2
 * and beyond, and valueAt returns null past index 2.
 */
package com.torrenex.agent.base.event;

public class Int2Object1Event extends DurationEvent {
    private int firstInt;
    private int secondInt;
    private Object objectValue;

    Int2Object1Event(int type) {
        super(type);
    }

    @Override
    public void setValueAt(int i, Object value) {
        if (i == 0) {
            this.firstInt = (int) value;
        } else if (i == 1) {
            this.secondInt = (int) value;
        } else if (i == 2) {
            this.objectValue = value;
        }
    }

    @Override
    public void setIntValueAt(int i, int value) {
        if (i == 0) {
            this.firstInt = value;
        } else if (i == 1) {
            this.secondInt = value;
        } else if (i == 2) {
            // An int written to the object slot is kept boxed, so valueAt(2) returns an Integer
            // while getAdditionalInt(2) still gives 0.
            this.objectValue = value;
        }
    }

    @Override
    public int getAdditionalInt(int i) {
        return i == 0 ? firstInt : i == 1 ? secondInt : 0;
    }

    @Override
    public Object valueAt(int i) {
        if (i == 0) {
            return firstInt;
        } else if (i == 1) {
            return secondInt;
        } else if (i == 2) {
            return objectValue;
        }
        return null;
    }
}
