package com.torrenex.agent.core.stats;

/**
 * Keeps the most recent values up to a capacity; older ones are overwritten.
 */
public class RingAccumulator implements Accumulator {

	private static final int DEFAULT_CAPACITY = 100;

	private final long[] values;
	private int next;
	private int size;

	public RingAccumulator() {
		this(DEFAULT_CAPACITY);
	}

	public RingAccumulator(int capacity) {
		values = new long[capacity];
	}

	@Override
	public void add(long value) {
		values[next] = value;
		next = (next + 1) % values.length;
		if (size < values.length) {
			size++;
		}
	}

	@Override
	public long[] getSnapshot() {
		long[] result = new long[size];
		int start = (next - size + values.length) % values.length;
		for (int i = 0; i < size; i++) {
			result[i] = values[(start + i) % values.length];
		}
		return result;
	}

	@Override
	public void clear() {
		next = 0;
		size = 0;
	}
}
