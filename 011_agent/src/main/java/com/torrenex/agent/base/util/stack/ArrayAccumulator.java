package com.torrenex.agent.base.util.stack;

import java.util.Arrays;

/**
 * A stack of longs in a growing array.
 */
public class ArrayAccumulator implements Accumulator {

	private long[] values;
	private int size;

	public ArrayAccumulator(int capacity) {
		values = new long[Math.max(capacity, 1)];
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
