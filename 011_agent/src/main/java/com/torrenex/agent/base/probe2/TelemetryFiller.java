/*
 * Implementations write a probe's telemetry values into the given long array.
 */
package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.events.buffer.ProbeContext;

public interface TelemetryFiller 
{
	public void fillTelemetryData(ProbeContext probe, long[] storage);
}
