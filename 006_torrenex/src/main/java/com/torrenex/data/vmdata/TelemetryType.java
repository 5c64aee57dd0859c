package com.torrenex.data.vmdata;

import java.io.Serializable;

/**
 * A telemetry that can be shown, checked against thresholds and drawn as a spark line.
 */
public class TelemetryType implements Serializable {
	private final PersistentTelemetryIdentifier telemetryIdentifier;
	private final String name;

	public TelemetryType(final PersistentTelemetryIdentifier telemetryIdentifier, final String name) {
		this.telemetryIdentifier = telemetryIdentifier;
		this.name = name;
	}

	public PersistentTelemetryIdentifier getTelemetryIdentifier() {
		return telemetryIdentifier;
	}

	public String getName() {
		return name;
	}
}
