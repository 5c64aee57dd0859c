package com.torrenex.agent.base.util.collections;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map with weakly held keys, compared by identity. The entries of collected keys are removed on the
 * next access of the map, and their values handed to the removal listener.
 */
public class ReferenceMap<K, V> extends AbstractMap<K, V> {

	public interface Listener<V> {
		void onRemove(V value);
	}

	private final Map<Key, V> entries = new HashMap<Key, V>();
	private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
	private Listener<V> listener;

	public ReferenceMap<K, V> withRemovalListener(Listener<V> listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public V put(K key, V value) {
		expunge();
		return entries.put(new Key(key, queue), value);
	}

	@Override
	public V get(Object key) {
		expunge();
		return entries.get(new Key(key, null));
	}

	@Override
	public boolean containsKey(Object key) {
		expunge();
		return entries.containsKey(new Key(key, null));
	}

	@Override
	public V remove(Object key) {
		expunge();
		return entries.remove(new Key(key, null));
	}

	@Override
	public int size() {
		expunge();
		return entries.size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<Entry<K, V>> entrySet() {
		expunge();
		Set<Entry<K, V>> result = new HashSet<Entry<K, V>>();
		for (Entry<Key, V> entry : entries.entrySet()) {
			Object key = entry.getKey().get();
			if (key != null) {
				result.add(new SimpleImmutableEntry<K, V>((K) key, entry.getValue()));
			}
		}
		return result;
	}

	private void expunge() {
		Object stale;
		while ((stale = queue.poll()) != null) {
			V value = entries.remove(stale);
			if (value != null && listener != null) {
				listener.onRemove(value);
			}
		}
	}

	private static class Key extends WeakReference<Object> {
		private final int hash;

		Key(Object key, ReferenceQueue<Object> queue) {
			super(key, queue);
			hash = System.identityHashCode(key);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			Object key = get();
			return o instanceof Key && key != null && key == ((Key) o).get();
		}
	}
}
