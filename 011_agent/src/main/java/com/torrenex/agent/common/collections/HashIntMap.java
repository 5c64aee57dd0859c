package com.torrenex.agent.common.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

/**
 * A map from int keys to values.
 */
public class HashIntMap<V> implements Serializable {

	private final HashMap<Integer, V> map = new HashMap<Integer, V>();

	public HashIntMap() {
	}

	public HashIntMap(HashIntMap<V> original) {
		map.putAll(original.map);
	}

	/**
	 * Null when the key has no value.
	 */
	public V get(int key) {
		return map.get(key);
	}

	/**
	 * Returns the value that the key had before, or null.
	 */
	public V put(int key, V value) {
		return map.put(key, value);
	}

	public Collection<V> values() {
		return map.values();
	}

	public int size() {
		return map.size();
	}
}
