package com.torrenex.data.vmdata;

import com.torrenex.data.config.FrequencyUnit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What the VM list shows of one VM: its state, since when (wall-clock ms), and a spark line per telemetry type.
 */
public class VmDataHolder implements Serializable {
	private final VM vm;
	private final boolean active;
	private final boolean enabled;
	private final boolean done;
	private final long startTime;
	private final SparkLineRange sparkLineRange;
	private final FrequencyUnit unit;
	private final String label;
	private final int level;
	private final Map<TelemetryType, SparkLineData> sparkLines = new HashMap<>();

	public VmDataHolder(final VM vm, final boolean active, final boolean enabled, final boolean done, final long startTime,
			final SparkLineRange sparkLineRange, final FrequencyUnit unit, final String label, final int level) {
		this.vm = vm;
		this.active = active;
		this.enabled = enabled;
		this.done = done;
		this.startTime = startTime;
		this.sparkLineRange = sparkLineRange;
		this.unit = unit;
		this.label = label;
		this.level = level;
	}

	public boolean isActive() {
		return active;
	}

	public void addSparkLineData(final TelemetryType type, final SparkLineData data) {
		sparkLines.put(type, data);
	}

	public SparkLineData getSparkLineData(final TelemetryType type) {
		return sparkLines.get(type);
	}
}
