package com.torrenex.server.telemetry.stats;

import com.torrenex.data.vmdata.SparkLineRange;

import java.util.Arrays;

/**
 * The spark line of one telemetry over one range, on the nanoTime scale: each point holds the average of the
 * values added during its part of the range.
 */
public class SparkLineWindow {

	public static class Values {
		private final long[] data;
		private final long minimum;
		private final long maximum;

		Values(long[] data, long minimum, long maximum) {
			this.data = data;
			this.minimum = minimum;
			this.maximum = maximum;
		}

		public long[] getData() {
			return data;
		}

		public long getMinimum() {
			return minimum;
		}

		public long getMaximum() {
			return maximum;
		}
	}

	private final long pointNanos;
	/** The point that each slot holds, Long.MIN_VALUE for none */
	private final long[] points;
	private final long[] sums;
	private final int[] counts;

	public SparkLineWindow(SparkLineRange range) {
		pointNanos = range.getPointMillis() * 1000 * 1000;
		points = new long[range.getPointCount()];
		Arrays.fill(points, Long.MIN_VALUE);
		sums = new long[points.length];
		counts = new int[points.length];
	}

	void add(long nanoTime, long value) {
		long point = Math.floorDiv(nanoTime, pointNanos);
		int slot = Math.floorMod(point, points.length);
		if (points[slot] != point) {
			points[slot] = point;
			sums[slot] = 0;
			counts[slot] = 0;
		}
		sums[slot] += value;
		counts[slot]++;
	}

	/**
	 * The points of the range that ends with the point of nanoTime, oldest first, Long.MIN_VALUE where nothing was
	 * added; minimum and maximum are 0 without values.
	 */
	Values getValues(long nanoTime) {
		long last = Math.floorDiv(nanoTime, pointNanos);
		long[] data = new long[points.length];
		long minimum = Long.MAX_VALUE;
		long maximum = Long.MIN_VALUE;
		for (int i = 0; i < data.length; i++) {
			long point = last - data.length + 1 + i;
			int slot = Math.floorMod(point, points.length);
			if (points[slot] == point) {
				data[i] = sums[slot] / counts[slot];
				minimum = Math.min(minimum, data[i]);
				maximum = Math.max(maximum, data[i]);
			} else {
				data[i] = Long.MIN_VALUE;
			}
		}
		return minimum > maximum ? new Values(data, 0, 0) : new Values(data, minimum, maximum);
	}
}
