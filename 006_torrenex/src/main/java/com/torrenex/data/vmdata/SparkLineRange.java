package com.torrenex.data.vmdata;

import com.torrenex.data.base.Interval;

/**
 * The time that a spark line spans: its number of points and the time that each point averages.
 */
public enum SparkLineRange {
	LAST_HOUR(60, 60 * 1000, Interval.HOUR), LAST_DAY(720, 2 * 60 * 1000, Interval.DAY);

	private final int pointCount;
	private final long pointMillis;
	private final Interval rangeInterval;

	SparkLineRange(final int pointCount, final long pointMillis, final Interval rangeInterval) {
		this.pointCount = pointCount;
		this.pointMillis = pointMillis;
		this.rangeInterval = rangeInterval;
	}

	/**
	 * The time that all points together span.
	 */
	public Interval getRangeInterval() {
		return rangeInterval;
	}

	public int getPointCount() {
		return pointCount;
	}

	public long getPointMillis() {
		return pointMillis;
	}
}
