package com.torrenex.data.vmdata;

import com.torrenex.agent.config.telemetry.TelemetryUnit;

/**
 * A value that is drawn over time: the unit of its values and the power of ten by which they are scaled.
 */
public interface TimeLineValueType {

	TelemetryUnit getTelemetryUnit();

	int getTelemetryScale();
}
