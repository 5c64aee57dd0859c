package com.torrenex.agent.telemetry.model;

import com.torrenex.agent.core.instrument.tracking.Tracker;

/**
 * The events that a thread recorded for a probe, up to a capacity; later events are dropped.
 */
public class ThreadEventBuffer extends EntryList {

	private final int capacity;

	public ThreadEventBuffer(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public void add(Tracker tracker) {
		if (size() < capacity) {
			super.add(tracker);
		}
	}

	@Override
	public EntryList createEmpty() {
		return new ThreadEventBuffer(capacity);
	}
}
