package com.torrenex.transactions.navigation;

/**
 * The direction in which a cursor is stepped.
 */
public enum Direction {
	NEXT(1), PREVIOUS(-1);

	private final int offset;

	Direction(int offset) {
		this.offset = offset;
	}

	/**
	 * The step in a list that runs from the oldest to the newest.
	 */
	public int getOffset() {
		return offset;
	}
}
