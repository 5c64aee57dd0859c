package com.torrenex.server.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.monitoring.telemetry.TelemetryTypeProvider;
import com.torrenex.server.threshold.ThresholdStore;

/**
 * What the parts of the server share.
 */
@Singleton
public class ServerContext {

	private final ThresholdStore thresholdStore = new ThresholdStore();

	@Inject
	private TelemetryTypeProvider telemetryTypes;

	public ThresholdStore getThresholdStore() {
		return thresholdStore;
	}

	public TelemetryTypeProvider getTelemetryTypes() {
		return telemetryTypes;
	}
}
