package com.torrenex.data.snapshot.heap;

/**
 * The instances of one class in a heap snapshot, ordered by class name.
 */
public interface HeapEntry extends Comparable<HeapEntry> {

    int getId();

    String getClassName();

    long getCount();

    long getShallowSize();
}
