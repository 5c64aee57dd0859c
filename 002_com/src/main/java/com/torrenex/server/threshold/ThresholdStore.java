package com.torrenex.server.threshold;

import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.telemetry.values.ValueStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The threshold violations of the VMs: the wall-clock start of each that goes on, so that it keeps its start when
 * the thresholds are set anew, and per VM the values that changed a threshold's state.
 */
public class ThresholdStore {

	private final Map<VM, Map<ThresholdIdentifier, Long>> startTimes = new HashMap<>();
	private final Map<VM, ValueStore> values = new HashMap<>();

	public synchronized void record(VM vm, long time, long value) {
		values.computeIfAbsent(vm, key -> new ValueStore()).add(time, value);
	}

	/**
	 * Long.MIN_VALUE when the threshold is not violated.
	 */
	public synchronized long getStartTime(ThresholdIdentifier identifier, VM vm) {
		Long startTime = startTimes.getOrDefault(vm, Map.of()).get(identifier);
		return startTime == null ? Long.MIN_VALUE : startTime;
	}

	/**
	 * Long.MIN_VALUE ends the violation.
	 */
	synchronized void setStartTime(ThresholdIdentifier identifier, VM vm, long startTime) {
		if (startTime == Long.MIN_VALUE) {
			startTimes.getOrDefault(vm, new HashMap<>()).remove(identifier);
		} else {
			startTimes.computeIfAbsent(vm, key -> new HashMap<>()).put(identifier, startTime);
		}
	}
}
