package com.torrenex.server.metrics;

/**
 * How far apart (ms) the values of a telemetry's series lie.
 */
public enum Resolution {
	/** A value per completed interval */
	INTERVAL(10 * 1000),
	/** A value per value sent, which comes every 10 seconds */
	SPARKLINE(10 * 1000);

	private final long periodMillis;

	Resolution(long periodMillis) {
		this.periodMillis = periodMillis;
	}

	public long getPeriodMillis() {
		return periodMillis;
	}
}
