package com.torrenex.data.vmdata;

/**
 * The time that a spark line spans: its number of points and the time that each point averages.
 */
public enum SparkLineRange {
	LAST_HOUR(60, 60 * 1000), LAST_DAY(720, 2 * 60 * 1000);

	private final int pointCount;
	private final long pointMillis;

	SparkLineRange(final int pointCount, final long pointMillis) {
		this.pointCount = pointCount;
		this.pointMillis = pointMillis;
	}

	public int getPointCount() {
		return pointCount;
	}

	public long getPointMillis() {
		return pointMillis;
	}
}
