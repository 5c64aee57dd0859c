package com.torrenex.agent.base.tracking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The remote calls that are tracked across VMs, by their tracking id.
 */
public class CallTracker {

	private static final Map<String, Long> started = new ConcurrentHashMap<>();

	public static void start(String trackingId, long time) {
		started.put(trackingId, time);
	}

	public static Long finish(String trackingId) {
		return started.remove(trackingId);
	}

	public static void clear() {
		started.clear();
	}
}
