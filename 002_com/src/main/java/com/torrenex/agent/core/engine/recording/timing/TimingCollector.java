package com.torrenex.agent.core.engine.recording.timing;

/**
 * Collects the start times of the data granules that went into a result.
 */
public interface TimingCollector {

	void add(long time);

	/**
	 * The distinct times, in ascending order.
	 */
	long[] getTimes();
}
