package com.torrenex.agent.common.collections;

import java.util.HashMap;

/**
 * Maps objects to int ids; an object without an id gives 0.
 */
public class IdMap<T> extends HashMap<T, Integer> {

	public int getInt(T key) {
		Integer id = get(key);
		return id == null ? 0 : id;
	}
}
