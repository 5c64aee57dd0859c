package com.torrenex.agent.telemetry.series;

import java.util.Arrays;

/**
 * Collects the values of a data series, oldest first.
 */
public class SeriesBuilder {

	private long[] values = new long[16];
	private int size;

	public void add(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public long[] build() {
		return Arrays.copyOf(values, size);
	}
}
