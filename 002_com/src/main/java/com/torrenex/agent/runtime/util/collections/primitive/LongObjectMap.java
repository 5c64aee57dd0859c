package com.torrenex.agent.runtime.util.collections.primitive;

/**
 * A map from long keys to objects; get gives null for a missing key.
 */
public interface LongObjectMap<V> {

	V get(long key);

	void put(long key, V value);
}
