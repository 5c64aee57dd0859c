package com.torrenex.agent.core.util.collections;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A map with weak keys. A removal listener receives the value of each entry whose key was collected, the
 * next time the map is used.
 */
public class SynchronizedMap<K, V> extends AbstractMap<K, V> {

	public interface RemovalListener<V> {
		void onEvict(V value);
	}

	private final WeakHashMap<K, V> map = new WeakHashMap<K, V>();
	private final ReferenceQueue<K> queue = new ReferenceQueue<K>();
	private final Map<Reference<? extends K>, V> tracked = new HashMap<Reference<? extends K>, V>();
	private RemovalListener<V> listener;

	public SynchronizedMap<K, V> withListener(RemovalListener<V> listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public V get(Object key) {
		evict();
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		evict();
		return map.containsKey(key);
	}

	@Override
	public V put(K key, V value) {
		evict();
		if (listener != null && key != null) {
			tracked.put(new WeakReference<K>(key, queue), value);
		}
		return map.put(key, value);
	}

	@Override
	public V remove(Object key) {
		evict();
		return map.remove(key);
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		evict();
		return map.entrySet();
	}

	private void evict() {
		Reference<? extends K> reference;
		while ((reference = queue.poll()) != null) {
			V value = tracked.remove(reference);
			if (listener != null && value != null) {
				listener.onEvict(value);
			}
		}
	}
}
