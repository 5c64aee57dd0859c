package com.torrenex.agent.base.event;

/**
 * Slot 0 holds an object and slots 1 and 2 hold ints, as in Object1Int2Event.
 */
public class Object1Int2RecordEvent extends RecordEvent {
    private Object objectValue;
    private int intValue;
    private int secondIntValue;

    Object1Int2RecordEvent(int type) {
        super(type);
    }

    @Override
    public void setValueAt(int i, Object value) {
        if (i == 0) {
            this.objectValue = value;
        } else if (i == 1) {
            this.intValue = (int) value;
        } else if (i == 2) {
            this.secondIntValue = (int) value;
        }
    }

    @Override
    public void setIntValueAt(int i, int value) {
        if (i == 0) {
            this.objectValue = value;
        } else if (i == 1) {
            this.intValue = value;
        } else if (i == 2) {
            this.secondIntValue = value;
        }
    }

    @Override
    public int getAdditionalInt(int i) {
        return i == 1 ? intValue : i == 2 ? secondIntValue : 0;
    }

    @Override
    public Object valueAt(int i) {
        return i == 0 ? objectValue : i == 1 ? intValue : i == 2 ? secondIntValue : null;
    }
}
