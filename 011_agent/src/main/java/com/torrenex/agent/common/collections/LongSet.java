package com.torrenex.agent.common.collections;

import java.util.HashSet;

/**
 * A set of long values.
 */
public class LongSet {

	private final HashSet<Long> values = new HashSet<Long>();

	public LongSet() {
	}

	public LongSet(long[] initial) {
		for (long value : initial) {
			values.add(value);
		}
	}

	public boolean add(long value) {
		return values.add(value);
	}

	public boolean contains(long value) {
		return values.contains(value);
	}

	public int size() {
		return values.size();
	}
}
