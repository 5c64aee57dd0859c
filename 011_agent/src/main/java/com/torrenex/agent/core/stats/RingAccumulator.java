package com.torrenex.agent.core.stats;

import java.util.Arrays;

/**
 * An accumulator that keeps the last values up to its capacity; without one, all of them.
 */
public class RingAccumulator implements Accumulator {
	private final int capacity;
	private long[] values = new long[16];
	private int start;
	private int size;

	public RingAccumulator() {
		this(Integer.MAX_VALUE);
	}

	public RingAccumulator(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public void add(long value) {
		if (size == capacity) {
			values[start] = value;
			start = (start + 1) % values.length;
			return;
		}
		if (size == values.length) {
			long[] grown = new long[(int) Math.min((long) values.length * 2, capacity)];
			System.arraycopy(getSnapshot(), 0, grown, 0, size);
			values = grown;
			start = 0;
		}
		values[(start + size) % values.length] = value;
		size++;
	}

	@Override
	public long[] getSnapshot() {
		long[] result = new long[size];
		for (int i = 0; i < size; i++) {
			result[i] = values[(start + i) % values.length];
		}
		return result;
	}

	@Override
	public void clear() {
		Arrays.fill(values, 0);
		start = 0;
		size = 0;
	}
}
