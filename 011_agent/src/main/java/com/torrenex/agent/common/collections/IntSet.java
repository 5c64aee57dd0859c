package com.torrenex.agent.common.collections;

import java.util.PrimitiveIterator;

/**
 * A set of int values.
 */
public interface IntSet {

	boolean add(int value);

	void addAll(IntSet other);

	boolean contains(int value);

	int size();

	void clear();

	PrimitiveIterator.OfInt intIterator();

	/**
	 * @return the values in no particular order.
	 */
	int[] snapshot();
}
