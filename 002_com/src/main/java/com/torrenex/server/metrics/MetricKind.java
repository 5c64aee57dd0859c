package com.torrenex.server.metrics;

/**
 * How often the telemetries of a kind complete an interval (period in ms). A spark line that the VM list caches
 * for a kind averages the intervals of one of its periods.
 */
public enum MetricKind {
	/** The telemetries of the VMs and their connections */
	TELEMETRY(10 * 1000),
	/** The spark lines cached for the VM list */
	MINUTE(60 * 1000);

	private final int period;

	MetricKind(int period) {
		this.period = period;
	}

	/**
	 * Every telemetry of a VM completes its intervals with TELEMETRY.
	 */
	public static MetricKind forMainId(String mainId) {
		return TELEMETRY;
	}

	public int getPeriod() {
		return period;
	}
}
