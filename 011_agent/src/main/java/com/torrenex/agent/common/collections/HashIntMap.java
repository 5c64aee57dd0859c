package com.torrenex.agent.common.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

/**
 * A map from int keys to values.
 */
public class HashIntMap<V> implements IntMap<V>, Serializable {

	private final HashMap<Integer, V> map;

	public HashIntMap() {
		map = new HashMap<Integer, V>();
	}

	public HashIntMap(int capacity) {
		map = new HashMap<Integer, V>(capacity);
	}

	public HashIntMap(HashIntMap<V> original) {
		map = new HashMap<Integer, V>(original.map);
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

	public V remove(int key) {
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public void clear() {
		map.clear();
	}
}
