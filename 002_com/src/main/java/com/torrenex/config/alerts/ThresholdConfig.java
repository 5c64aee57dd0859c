package com.torrenex.config.alerts;

import com.google.inject.Singleton;
import com.torrenex.data.config.thresholds.Threshold;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The thresholds on telemetries of the server. They are held here, in memory; nothing in the server defines any yet.
 */
@Singleton
public class ThresholdConfig {

	private final List<Threshold> thresholds = new CopyOnWriteArrayList<Threshold>();

	public List<Threshold> getThresholds() {
		return thresholds;
	}
}
