package com.torrenex.agent.base.descriptors;

/**
 * The unit of a telemetry column; {@link TelemetryDescriptor} holds its wire codes.
 */
public enum MetricType {
	NONE, PERCENT, AMOUNT, SIZE, RATE, DURATION, COUNT
}
