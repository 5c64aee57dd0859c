package com.torrenex.agent.common.collections;

/**
 * Resolves a number read from an older stream (a pointer or an old id) to the id it stands for.
 */
public interface NodeIndex {

	long get(long key);
}
