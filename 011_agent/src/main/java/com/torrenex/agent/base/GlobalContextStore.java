/*
 * Process-wide singleton key-value store backed by a ConcurrentHashMap, so get and put may be
 * called from any thread without extra locking. The long helpers store values boxed as Long and
 * report 0 whenever the key is absent or holds some other type.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.probe.ContextStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalContextStore implements ContextStore {

	public static final String SCRIPT_CONTEXT_KEY = "scriptContext";

	private static final GlobalContextStore INSTANCE = new GlobalContextStore();

	public static GlobalContextStore getInstance() {
		return INSTANCE;
	}

	private Map<Object, Object> values = new ConcurrentHashMap<Object, Object>();

	@Override
	public Object get(Object key) {
		return values.get(key);
	}

	@Override
	public Object put(Object key, Object value) {
		// ConcurrentHashMap rejects null keys and values with a NullPointerException, so neither
		// argument may be null here or in putLong's key.
		return values.put(key, value);
	}

	@Override
	public long getLong(Object key) {
		Object obj = get(key);
		if (obj instanceof Long) {
			return ((Long) obj).longValue();
		} else {
			return 0;
		}
	}

	@Override
	public long putLong(Object key, long value) {
		// Returns the value it replaced, or 0 when there was none or it was not a Long, so a 0
		// result cannot tell a missing key from a stored 0.
		Object old = put(key, Long.valueOf(value));
		if (old instanceof Long) {
			return ((Long) old).longValue();
		} else {
			return 0;
		}
	}
}
