package com.torrenex.agent.runtime.util.collections.primitive;

import java.util.HashMap;
import java.util.Map;

public class LongObjectHashMap<V> implements LongObjectMap<V> {

	private final Map<Long, V> map = new HashMap<Long, V>();

	@Override
	public V get(long key) {
		return map.get(key);
	}

	@Override
	public void put(long key, V value) {
		map.put(key, value);
	}
}
