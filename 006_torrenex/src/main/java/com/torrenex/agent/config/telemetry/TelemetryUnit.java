package com.torrenex.agent.config.telemetry;

/**
 * The unit of a telemetry's values, with its labels.
 */
public enum TelemetryUnit {
	PLAIN(""),
	BYTES("bytes"),
	MICROSECONDS("µs"),
	MILLISECONDS("ms"),
	PERCENT("%");

	private final String[] labels;

	TelemetryUnit(String... labels) {
		this.labels = labels;
	}

	public String getLabel(int index) {
		return labels[index];
	}
}
