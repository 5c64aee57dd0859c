package com.torrenex.agent.impl.util.collection.primitive;

/**
 * Iterates over long values without boxing them.
 */
public interface LongIterator {

	boolean hasNext();

	long next();
}
