package com.torrenex.agent.base.util.collections.primitive;

/**
 * A map from int to int; get gives 0 for a missing key.
 */
public interface IntIntMap {

    int get(int key);

    void put(int key, int value);

    int size();

    void clear();

}
