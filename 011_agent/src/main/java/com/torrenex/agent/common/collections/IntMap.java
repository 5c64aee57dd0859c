package com.torrenex.agent.common.collections;

import java.util.Collection;

/**
 * A map with int keys.
 */
public interface IntMap<V> {

	V get(int key);

	V put(int key, V value);

	V remove(int key);

	Collection<V> values();

	int size();

	boolean isEmpty();

	void clear();
}
