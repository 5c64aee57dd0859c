package com.torrenex.agent.sampling;

import com.torrenex.agent.cache.HotspotRecorder;

/**
 * The budget of new payloads that the transactions of one thread may add in one interval: each distinct
 * payload takes one, at most as many as the payload hotspots of a probe; the interval's flush resets it.
 */
public class SamplingLock {

	private final int max;
	private int used;

	private SamplingLock(int max) {
		this.max = max;
	}

	public static SamplingLock create() {
		return new SamplingLock(HotspotRecorder.MAX_PAYLOAD_HOTSPOTS);
	}

	/**
	 * Takes one from the budget; false when it is used up.
	 */
	public boolean admit() {
		if (used >= max) {
			return false;
		}
		used++;
		return true;
	}

	public void reset() {
		used = 0;
	}
}
