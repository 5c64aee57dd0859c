package com.torrenex.data.transactions;

import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.vmdata.TimeLineValueType;

/**
 * The value of a transaction that is drawn over time: its calls, their total time or their average time.
 */
public enum TransactionTreeValueType implements TimeLineValueType {
	COUNT("Invocation counts", TelemetryUnit.PLAIN),
	TOTAL("Total times", TelemetryUnit.MICROSECONDS),
	AVERAGE("Average times", TelemetryUnit.MICROSECONDS);

	private final String label;
	private final TelemetryUnit telemetryUnit;

	TransactionTreeValueType(String label, TelemetryUnit telemetryUnit) {
		this.label = label;
		this.telemetryUnit = telemetryUnit;
	}

	public boolean isAverage() {
		return this == AVERAGE;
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
