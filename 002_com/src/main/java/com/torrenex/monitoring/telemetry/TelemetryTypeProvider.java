package com.torrenex.monitoring.telemetry;

import com.google.inject.Singleton;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The telemetry types that the server knows, by combined id: the telemetries that it keeps itself.
 */
@Singleton
public class TelemetryTypeProvider {

	private final Map<String, TelemetryType> types = new LinkedHashMap<>();

	public TelemetryTypeProvider() {
		for (Telemetry telemetry : Telemetry.values()) {
			TelemetryType type = new TelemetryType(new PersistentTelemetryIdentifier(telemetry.getMainId(), ""), telemetry.getName());
			types.put(type.getTelemetryIdentifier().getCombinedId(), type);
		}
	}

	public Map<String, TelemetryType> getTypes() {
		return Collections.unmodifiableMap(types);
	}

	/**
	 * Null for a telemetry that the server does not know.
	 */
	public TelemetryType getType(TelemetryIdentifier identifier) {
		return types.get(identifier.getCombinedId());
	}
}
