package com.torrenex.agent.core.stats;

/**
 * Long values collected between two snapshots, for example GC durations.
 */
public interface Accumulator {

	void add(long value);

	/**
	 * The values collected, oldest first.
	 */
	long[] getSnapshot();

	void clear();
}
