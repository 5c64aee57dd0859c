package com.torrenex.agent.util.collections;

import java.util.Collection;
import java.util.HashMap;

/**
 * An {@link IntMap} over a hash table.
 */
public class HashIntMap<V> implements IntMap<V> {
    private final HashMap<Integer, V> map;

    public HashIntMap() {
        map = new HashMap<>();
    }

    public HashIntMap(int capacity) {
        map = new HashMap<>(capacity);
    }

    @Override
    public V get(int key) {
        return map.get(key);
    }

    @Override
    public V put(int key, V value) {
        return map.put(key, value);
    }

    @Override
    public V remove(int key) {
        return map.remove(key);
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public void clear() {
        map.clear();
    }
}
