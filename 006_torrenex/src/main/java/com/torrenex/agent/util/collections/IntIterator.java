package com.torrenex.agent.util.collections;

/**
 * An iterator over ints.
 */
public interface IntIterator {

	boolean hasNext();

	int nextInt();

	void remove();
}
