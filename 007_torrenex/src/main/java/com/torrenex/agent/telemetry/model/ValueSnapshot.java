/*
 * Holds an int value and a timestamp, taken from a BaseEntry or copied from another snapshot.
 */
package com.torrenex.agent.telemetry.model;

import com.torrenex.agent.core.probe.entry.BaseEntry;

public class ValueSnapshot {

	private int value;

	private long timestamp;

	public ValueSnapshot(ValueSnapshot copy) {
		value = copy.value;
		timestamp = copy.timestamp;
	}

	public ValueSnapshot(BaseEntry entry) {
		// Numbers are cut down by intValue, so 3.9 becomes 3; null or non-numeric values become 0.
		value = entry.getValue() instanceof Number ? ((Number) entry.getValue()).intValue() : 0;
		timestamp = entry.getTime();
	}

	public int getValue() {
		return value;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
