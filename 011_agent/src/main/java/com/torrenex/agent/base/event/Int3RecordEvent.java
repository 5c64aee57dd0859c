package com.torrenex.agent.base.event;

/**
 * Three int slots, as in Int3Event.
 */
public class Int3RecordEvent extends RecordEvent {
    private int firstInt;
    private int secondInt;
    private int thirdInt;

    Int3RecordEvent(int type) {
        super(type);
    }

    @Override
    public void setValueAt(int i, Object value) {
        setIntValueAt(i, (int) value);
    }

    @Override
    public void setIntValueAt(int i, int value) {
        if (i == 0) {
            this.firstInt = value;
        } else if (i == 1) {
            this.secondInt = value;
        } else if (i == 2) {
            this.thirdInt = value;
        }
    }

    @Override
    public int getAdditionalInt(int i) {
        return i == 0 ? firstInt : i == 1 ? secondInt : i == 2 ? thirdInt : 0;
    }

    @Override
    public Object valueAt(int i) {
        return getAdditionalInt(i);
    }
}
