package com.torrenex.agent.common.collections;

import java.util.HashSet;

/**
 * Collects distinct long values.
 */
public class LongStats implements StatsBase {

	private final HashSet<Long> values = new HashSet<Long>();

	public void add(long value) {
		values.add(value);
	}

	public void merge(LongStats other) {
		values.addAll(other.values);
	}

	public void clear() {
		values.clear();
	}

	public int size() {
		return values.size();
	}

	public long[] snapshot() {
		return values.stream().mapToLong(Long::longValue).toArray();
	}
}
