package com.torrenex.server.threshold;

import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;

/**
 * The change of one threshold's state that a checked value caused: its violation starts, or it ends.
 */
public class SampleValue {

	private final ThresholdIdentifier identifier;
	private final TelemetryType type;
	private final boolean exceeded;
	private final long value;

	public SampleValue(ThresholdIdentifier identifier, TelemetryType type, boolean exceeded, long value) {
		this.identifier = identifier;
		this.type = type;
		this.exceeded = exceeded;
		this.value = value;
	}

	public ThresholdIdentifier getIdentifier() {
		return identifier;
	}

	/**
	 * Null for a telemetry that the server does not know.
	 */
	public TelemetryType getType() {
		return type;
	}

	public boolean isExceeded() {
		return exceeded;
	}

	public long getValue() {
		return value;
	}
}
