package com.torrenex.agent.transactions;

/**
 * Interface of probes that aggregate internal counters into a period counter array.
 */
public interface CounterAggregator {

	/**
	 * Aggregates the internal counters of a recorded event into the given period counters.
	 * 
	 * 
	 * @param source the internal event counters
	 * @param target the other period counters
	 */
	void accumulate(final long[] source, final long[] target);
}
