package com.torrenex.agent.core.stats;

/**
 * Collects long values until cleared.
 */
public interface Accumulator {
	void add(long value);

	/**
	 * The collected values, oldest first.
	 */
	long[] getSnapshot();

	void clear();
}
