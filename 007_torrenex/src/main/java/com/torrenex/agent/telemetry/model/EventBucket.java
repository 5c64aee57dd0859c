package com.torrenex.agent.telemetry.model;

import com.torrenex.agent.core.probe.entry.BaseEntry;

import java.util.Map;

/**
 * The latest recorded events of one probe id, at most as many as its capacity. count is where the next
 * event goes: the oldest events are overwritten once the bucket is full, and they leave the aggregation map
 * of their thread so that a new event of the same kind starts a new entry.
 */
public class EventBucket {

	public BaseEntry[] events;
	public int count;

	public EventBucket(BaseEntry event, int capacity, Map<BaseEntry, BaseEntry> map) {
		events = new BaseEntry[Math.max(capacity, 1)];
		add(event, map);
	}

	public synchronized void add(BaseEntry event, Map<BaseEntry, BaseEntry> map) {
		BaseEntry old = events[count];
		if (old != null && map != null) {
			map.remove(old);
		}
		append(event);
	}

	public synchronized void append(BaseEntry event) {
		events[count] = event;
		count = (count + 1) % events.length;
	}
}
