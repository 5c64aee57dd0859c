package com.torrenex.agent.core.util.collections;

/**
 * A ring buffer without a limit, for elements read back from a stream.
 */
public class ItemList<T> extends RingBuffer<T> {

	public ItemList() {
		super(Integer.MAX_VALUE);
	}
}
