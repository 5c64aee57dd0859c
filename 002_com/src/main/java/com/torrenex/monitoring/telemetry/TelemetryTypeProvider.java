package com.torrenex.monitoring.telemetry;

import com.google.inject.Singleton;
import com.torrenex.data.vmdata.TelemetryType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The telemetry types that the server knows, by name.
 */
@Singleton
public class TelemetryTypeProvider {

	private final Map<String, TelemetryType> types = new LinkedHashMap<>();

	public synchronized Map<String, TelemetryType> getTypes() {
		return new LinkedHashMap<>(types);
	}
}
