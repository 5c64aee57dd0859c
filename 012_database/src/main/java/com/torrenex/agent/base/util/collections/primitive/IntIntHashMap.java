package com.torrenex.agent.base.util.collections.primitive;

import java.util.Arrays;

/**
 * An open-addressing hash map from int to int.
 */
public class IntIntHashMap implements IntIntMap {

    private int[] keys = new int[16];
    private int[] values = new int[16];
    private boolean[] used = new boolean[16];
    private int size;

    @Override
    public int get(int key) {
        int slot = find(key);
        return used[slot] ? values[slot] : 0;
    }

    @Override
    public void put(int key, int value) {
        int slot = find(key);
        if (!used[slot]) {
            if ((size + 1) * 2 > keys.length) {
                grow();
                slot = find(key);
            }
            used[slot] = true;
            keys[slot] = key;
            size++;
        }
        values[slot] = value;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void clear() {
        Arrays.fill(used, false);
        size = 0;
    }

    /**
     * Returns the value the key had, 0 for a missing key.
     */
    public int remove(int key) {
        int slot = find(key);
        if (!used[slot]) {
            return 0;
        }
        int old = values[slot];
        used[slot] = false;
        size--;
        // the entries after it in its run are put again, so that none is cut off from its slot
        int mask = keys.length - 1;
        for (int next = (slot + 1) & mask; used[next]; next = (next + 1) & mask) {
            used[next] = false;
            size--;
            put(keys[next], values[next]);
        }
        return old;
    }

    /**
     * The keys, in the same order as values() gives their values.
     */
    public int[] keys() {
        int[] result = new int[size];
        int n = 0;
        for (int i = 0; i < keys.length; i++) {
            if (used[i]) {
                result[n++] = keys[i];
            }
        }
        return result;
    }

    public int[] values() {
        int[] result = new int[size];
        int n = 0;
        for (int i = 0; i < keys.length; i++) {
            if (used[i]) {
                result[n++] = values[i];
            }
        }
        return result;
    }

    private int find(int key) {
        int mask = keys.length - 1;
        int slot = (key * 0x9E3779B9) >>> 1 & mask;
        while (used[slot] && keys[slot] != key) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    private void grow() {
        int[] oldKeys = keys;
        int[] oldValues = values;
        boolean[] oldUsed = used;
        keys = new int[oldKeys.length * 2];
        values = new int[oldKeys.length * 2];
        used = new boolean[oldKeys.length * 2];
        size = 0;
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldUsed[i]) {
                put(oldKeys[i], oldValues[i]);
            }
        }
    }
}
