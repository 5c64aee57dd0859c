package com.torrenex.data.vmdata;

import com.torrenex.agent.config.base.BeanConstructor;

/**
 * The identifier of a telemetry as stored configuration names it: thresholds and telemetry types. It
 * equals a plain TelemetryIdentifier with the same ids.
 */
public class PersistentTelemetryIdentifier extends TelemetryIdentifier {

	@BeanConstructor
	public PersistentTelemetryIdentifier() {
	}

	public PersistentTelemetryIdentifier(final String mainId, final String subId) {
		super(mainId, subId);
	}
}
