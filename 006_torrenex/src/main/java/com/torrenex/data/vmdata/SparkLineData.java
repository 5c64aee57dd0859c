package com.torrenex.data.vmdata;

import com.torrenex.data.config.FrequencyUnit;

import java.io.Serializable;

/**
 * The spark line of one telemetry of a VM: a value per point of the range, oldest first, Long.MIN_VALUE where
 * there is none, and the smallest and largest value.
 */
public class SparkLineData implements Serializable {
	private final TelemetryType type;
	private final FrequencyUnit unit;
	private final SparkLineRange range;
	private final long[] data;
	private final long minimum;
	private final long maximum;

	/**
	 * A spark line without values.
	 */
	public SparkLineData(final TelemetryType type, final FrequencyUnit unit, final SparkLineRange range) {
		this(type, unit, range, new long[0], 0, 0);
	}

	public SparkLineData(final TelemetryType type, final FrequencyUnit unit, final SparkLineRange range, final long[] data,
			final long minimum, final long maximum) {
		this.type = type;
		this.unit = unit;
		this.range = range;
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
