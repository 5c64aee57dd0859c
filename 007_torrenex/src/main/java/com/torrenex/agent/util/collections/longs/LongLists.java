package com.torrenex.agent.util.collections.longs;

/**
 * Shared long lists.
 */
public final class LongLists {

	/**
	 * The empty list; nothing can be added to it.
	 */
	public static final LongList EMPTY = new LongArrayList(0);

	private LongLists() {
	}
}
