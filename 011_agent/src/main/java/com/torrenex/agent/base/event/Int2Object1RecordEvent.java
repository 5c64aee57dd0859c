package com.torrenex.agent.base.event;

/**
 * Slots 0 and 1 hold ints and slot 2 holds an object, as in Int2Object1Event.
 */
public class Int2Object1RecordEvent extends RecordEvent {
    private int firstInt;
    private int secondInt;
    private Object objectValue;

    Int2Object1RecordEvent(int type) {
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
            this.objectValue = value;
        }
    }

    @Override
    public int getAdditionalInt(int i) {
        return i == 0 ? firstInt : i == 1 ? secondInt : 0;
    }

    @Override
    public Object valueAt(int i) {
        return i == 0 ? firstInt : i == 1 ? secondInt : i == 2 ? objectValue : null;
    }
}
