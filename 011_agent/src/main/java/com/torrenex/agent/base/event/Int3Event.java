/*
 * Stores three ints at indexes 0 to 2, routing every write through setIntValueAt.
 */
package com.torrenex.agent.base.event;

public class Int3Event extends DurationEvent {
    private int firstInt;
    private int secondInt;
    private int thirdInt;

    Int3Event(int type) {
        super(type);
    }

    @Override
    public void setValueAt(int i, Object value) {
        // Each value must unbox to int; a null or non-Integer throws here.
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
        if (i == 0) {
            return firstInt;
        } else if (i == 1) {
            return secondInt;
        } else if (i == 2) {
            return thirdInt;
        }
        return 0;
    }

    @Override
    public Object valueAt(int i) {
        // Boxes getAdditionalInt, so indexes past 2 read as 0, never null.
        return getAdditionalInt(i);
    }
}
