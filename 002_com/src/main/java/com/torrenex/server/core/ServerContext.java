package com.torrenex.server.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.monitoring.telemetry.TelemetryTypeProvider;
import com.torrenex.server.ServerMain;
import com.torrenex.server.threshold.ThresholdStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's state as its services share it: its logs (the server log and the log of the server's own
 * profiling), the threshold store and the telemetry types.
 */
@Singleton
public class ServerContext {

	public static final Logger logger = ServerMain.LOGGER;

	public static final Logger internalLogger = LoggerFactory.getLogger("internal");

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
