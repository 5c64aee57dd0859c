package com.torrenex.agent.common.collections;

import java.util.HashSet;
import java.util.PrimitiveIterator;

/**
 * A set of int values.
 */
public class HashIntSet implements IntSet {

	private final HashSet<Integer> set = new HashSet<Integer>();

	public boolean add(int value) {
		return set.add(value);
	}

	public void addAll(IntSet other) {
		PrimitiveIterator.OfInt it = other.intIterator();
		while (it.hasNext()) {
			set.add(it.nextInt());
		}
	}

	public boolean contains(int value) {
		return set.contains(value);
	}

	public int size() {
		return set.size();
	}

	public void clear() {
		set.clear();
	}

	public PrimitiveIterator.OfInt intIterator() {
		return set.stream().mapToInt(Integer::intValue).iterator();
	}

	public int[] snapshot() {
		return set.stream().mapToInt(Integer::intValue).toArray();
	}
}
