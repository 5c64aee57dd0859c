package com.torrenex.agent.util.collections.longs;

/**
 * A list of longs.
 */
public interface LongList {

	int size();

	long get(int index);
}
