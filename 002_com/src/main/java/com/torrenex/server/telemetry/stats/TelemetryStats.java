package com.torrenex.server.telemetry.stats;

import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.server.metrics.MetricKind;
import com.torrenex.server.metrics.Resolution;

import java.util.EnumMap;
import java.util.Map;

/**
 * The values of one telemetry of a holder. With spark lines, each value goes into a series of the last hour and
 * into a window per spark line range; without, only the interval's value is kept for the thresholds.
 */
public class TelemetryStats {

	public enum RecordMode {
		/** The values of an interval add up to its value, which completeInterval closes (resolution INTERVAL) */
		BOTH,
		/** Each value is a value of the spark lines as it comes (resolution SPARKLINE) */
		SPARKLINE_ONLY
	}

	private static final long SERIES_MILLIS = 60 * 60 * 1000;

	private final RecordMode mode;
	private final SampleSeries series;
	private final Map<SparkLineRange, SparkLineWindow> windows = new EnumMap<>(SparkLineRange.class);
	private long current = Long.MIN_VALUE;
	private long lastUpdate = System.nanoTime();

	public TelemetryStats(MetricKind metric, boolean sparkLines, RecordMode mode) {
		this.mode = mode;
		series = sparkLines ? new SampleSeries((int)(SERIES_MILLIS / metric.getPeriod())) : null;
		if (sparkLines) {
			for (SparkLineRange range : SparkLineRange.values()) {
				windows.put(range, new SparkLineWindow(range));
			}
		}
	}

	public void add(long value) {
		if (mode == RecordMode.SPARKLINE_ONLY) {
			append(System.nanoTime(), value);
		} else {
			current = current == Long.MIN_VALUE ? value : current + value;
		}
	}

	/**
	 * Closes the interval that began at startTime (nanoTime) and returns its value: Long.MIN_VALUE when nothing was
	 * added, or for SPARKLINE_ONLY, which has no intervals.
	 */
	public long completeInterval(long startTime) {
		if (mode == RecordMode.SPARKLINE_ONLY) {
			return Long.MIN_VALUE;
		}
		long value = current;
		current = Long.MIN_VALUE;
		append(startTime, value);
		return value;
	}

	private void append(long nanoTime, long value) {
		lastUpdate = nanoTime;
		if (series != null) {
			series.add(value);
			if (value != Long.MIN_VALUE) {
				for (SparkLineWindow window : windows.values()) {
					window.add(nanoTime, value);
				}
			}
		}
	}

	/**
	 * Null without spark lines.
	 */
	public SampleSeries getSeries() {
		return series;
	}

	public Resolution getResolution() {
		return mode == RecordMode.SPARKLINE_ONLY ? Resolution.SPARKLINE : Resolution.INTERVAL;
	}

	/**
	 * The nanoTime of the newest value of the series.
	 */
	public long getLastUpdate() {
		return lastUpdate;
	}

	public SparkLineWindow.Values getSparkLine(SparkLineRange range, long nanoTime) {
		SparkLineWindow window = windows.get(range);
		return window == null ? new SparkLineWindow.Values(new long[0], 0, 0) : window.getValues(nanoTime);
	}
}
