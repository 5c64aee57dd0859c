package com.torrenex.agent.base.util.stack;

import java.util.Arrays;

/**
 * A stack of long values in an array that grows as needed.
 */
public class ArrayAccumulator implements Accumulator {

    private long[] values;
    private int size;

    public ArrayAccumulator(int initialCapacity) {
        values = new long[Math.max(1, initialCapacity)];
    }

    @Override
    public void push(long value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    @Override
    public long pop(long defaultValue) {
        return size == 0 ? defaultValue : values[--size];
    }
}
