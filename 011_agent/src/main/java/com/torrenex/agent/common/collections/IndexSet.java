package com.torrenex.agent.common.collections;

import java.util.BitSet;
import java.util.PrimitiveIterator;

/**
 * A set of non-negative indices.
 */
public class IndexSet implements IdFilter {
	private final BitSet bits = new BitSet();

	public void addIndex(int index) {
		bits.set(index);
	}

	public boolean contains(int index) {
		return index >= 0 && bits.get(index);
	}

	public int size() {
		return bits.cardinality();
	}

	public void clear() {
		bits.clear();
	}

	/**
	 * @return the indices in ascending order.
	 */
	public PrimitiveIterator.OfInt indexIterator() {
		return bits.stream().iterator();
	}
}
