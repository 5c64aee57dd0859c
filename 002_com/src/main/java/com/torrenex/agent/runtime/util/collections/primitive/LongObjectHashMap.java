package com.torrenex.agent.runtime.util.collections.primitive;

import com.torrenex.agent.impl.util.collection.primitive.LongIterator;

import java.util.HashMap;
import java.util.Iterator;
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

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public LongIterator keyIterator() {
		final Iterator<Long> keys = map.keySet().iterator();
		return new LongIterator() {
			public boolean hasNext() {
				return keys.hasNext();
			}

			public long next() {
				return keys.next();
			}
		};
	}

	@Override
	public Iterator<Entry<V>> entryIterator() {
		final Iterator<Map.Entry<Long, V>> entries = map.entrySet().iterator();
		return new Iterator<Entry<V>>() {
			public boolean hasNext() {
				return entries.hasNext();
			}

			public Entry<V> next() {
				final Map.Entry<Long, V> entry = entries.next();
				return new Entry<V>() {
					public long getLongKey() {
						return entry.getKey();
					}

					public V getValue() {
						return entry.getValue();
					}
				};
			}
		};
	}
}
