package com.torrenex.data.transactions;

import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.vmdata.TimeLineValueType;

/**
 * The value of a page that end users loaded that is drawn over time: its average load time, or the share in
 * percent of it that is not spent in the server's transactions.
 */
public enum EndUserValueType implements TimeLineValueType {
	AVERAGE_PAGE_LOAD_TIMES("Average page load times", TelemetryUnit.MILLISECONDS),
	OVERHEADS("Overheads", TelemetryUnit.PERCENT);

	private final String label;
	private final TelemetryUnit telemetryUnit;

	EndUserValueType(String label, TelemetryUnit telemetryUnit) {
		this.label = label;
		this.telemetryUnit = telemetryUnit;
	}

	@Override
	public TelemetryUnit getTelemetryUnit() {
		return telemetryUnit;
	}

	@Override
	public int getTelemetryScale() {
		return 0;
	}

	@Override
	public String toString() {
		return label;
	}
}
