package com.torrenex.agent.common.collections;

import java.util.HashMap;

/**
 * Int ids of keys; a key without an id gives 0.
 */
public class StringIndex<T> {

	private final HashMap<T, Integer> ids = new HashMap<T, Integer>();

	public void put(T key, int id) {
		ids.put(key, id);
	}

	public int getInt(T key) {
		Integer id = ids.get(key);
		return id == null ? 0 : id;
	}
}
