package com.torrenex.agent.runtime.util.collections.primitive;

import com.torrenex.agent.impl.util.collection.primitive.LongIterator;

import java.util.Iterator;

/**
 * A map from long keys to objects; get gives null for a missing key.
 */
public interface LongObjectMap<V> {

	V get(long key);

	void put(long key, V value);

	int size();

	void clear();

	LongIterator keyIterator();

	Iterator<Entry<V>> entryIterator();

	interface Entry<V> {

		long getLongKey();

		V getValue();
	}
}
