package com.torrenex.agent.base.probe2.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The event names that the probes have resolved, by the object they were resolved for.
 */
public class EventCache {

	private static final Map<Object, String> names = new ConcurrentHashMap<>();

	public static String get(Object key) {
		return names.get(key);
	}

	public static void put(Object key, String name) {
		names.put(key, name);
	}

	public static void reset() {
		names.clear();
	}
}
