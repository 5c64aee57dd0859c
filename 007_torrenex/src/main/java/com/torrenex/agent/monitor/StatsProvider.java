package com.torrenex.agent.monitor;

/**
 * A transaction probe that turns the per-slot sums of its samples into its telemetry values.
 */
public interface StatsProvider {

	/**
	 * From the slot sums (acc) to the values (result): the calls and their average time, Long.MIN_VALUE
	 * for no value.
	 */
	void computeStats(long[] acc, long[] result);
}
