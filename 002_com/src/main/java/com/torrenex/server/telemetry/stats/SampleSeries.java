package com.torrenex.server.telemetry.stats;

/**
 * The newest values of a telemetry, oldest first; when it is full, the oldest is dropped. Long.MIN_VALUE marks an
 * interval without a value. pendingCount counts the values added since the last aggregate.
 */
public class SampleSeries {

	private final long[] values;
	private int first;
	private int size;
	private int pending;

	public SampleSeries(int capacity) {
		values = new long[capacity];
	}

	void add(long value) {
		values[(first + size) % values.length] = value;
		if (size < values.length) {
			size++;
		} else {
			first = (first + 1) % values.length;
		}
		pending++;
	}

	public int size() {
		return size;
	}

	public long get(int index) {
		return values[(first + index) % values.length];
	}

	public int pendingCount() {
		return pending;
	}

	/**
	 * The average of the newest count values that are not missing, Long.MIN_VALUE if all are; they count as
	 * collected.
	 */
	public long aggregate(int count) {
		pending = 0;
		long sum = 0;
		int found = 0;
		for (int i = Math.max(0, size - count); i < size; i++) {
			if (get(i) != Long.MIN_VALUE) {
				sum += get(i);
				found++;
			}
		}
		return found == 0 ? Long.MIN_VALUE : sum / found;
	}
}
