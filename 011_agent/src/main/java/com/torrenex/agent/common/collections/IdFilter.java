package com.torrenex.agent.common.collections;

/**
 * Tells which ids are wanted.
 */
public interface IdFilter {

	boolean contains(int id);

	void clear();
}
