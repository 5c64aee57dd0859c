package com.torrenex.server.threshold;

import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The thresholds on one telemetry of a holder, and since when (nanoTime) each is violated, Long.MIN_VALUE while it
 * is not.
 */
public class ThresholdState {

	private static class Entry {
		final Threshold threshold;
		final ThresholdIdentifier identifier;
		long startedAt;

		Entry(Threshold threshold, long startedAt) {
			this.threshold = threshold;
			this.identifier = new ThresholdIdentifier(threshold.getTelemetryIdentifier(), threshold.getCustomName().getUsedValue());
			this.startedAt = startedAt;
		}
	}

	private final TelemetryType type;
	private final List<Entry> entries = new ArrayList<>();

	public ThresholdState(Threshold threshold, TelemetryType type, long startedAt) {
		this.type = type;
		addThreshold(threshold, startedAt);
	}

	public synchronized void addThreshold(Threshold threshold, long startedAt) {
		entries.add(new Entry(threshold, startedAt));
	}

	/**
	 * Checks the value of the interval that starts at startTime and gives the changes, null if there are none. A
	 * missing value (Long.MIN_VALUE) changes nothing.
	 */
	public synchronized List<SampleValue> check(long startTime, long value) {
		if (value == Long.MIN_VALUE) {
			return null;
		}
		List<SampleValue> changes = null;
		for (Entry entry : entries) {
			boolean exceeded = value > entry.threshold.getLimit();
			if (exceeded == (entry.startedAt == Long.MIN_VALUE)) {
				entry.startedAt = exceeded ? startTime : Long.MIN_VALUE;
				if (changes == null) {
					changes = new ArrayList<>();
				}
				changes.add(new SampleValue(entry.identifier, type, exceeded, value));
			}
		}
		return changes;
	}
}
