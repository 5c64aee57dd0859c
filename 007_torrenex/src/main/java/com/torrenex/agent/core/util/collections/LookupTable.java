package com.torrenex.agent.core.util.collections;

/**
 * Resolves the ids of classes and methods in a stream that recorded data is read back from.
 */
public interface LookupTable {
}
