package com.torrenex.agent.base.probe2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values the probes keep for the profiling session, cleared when the probe state is reset.
 */
public class SessionState {

	public static final SessionState instance = new SessionState();

	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void reset() {
		values.clear();
	}
}
