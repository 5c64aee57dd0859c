package com.torrenex.data.vmdata;

/**
 * The telemetries that the server itself keeps for every VM.
 */
public enum Telemetry {
	CONNECTIONS("connections", "Connections");

	private final String mainId;
	private final String name;

	Telemetry(final String mainId, final String name) {
		this.mainId = mainId;
		this.name = name;
	}

	public String getMainId() {
		return mainId;
	}

	public String getName() {
		return name;
	}
}
