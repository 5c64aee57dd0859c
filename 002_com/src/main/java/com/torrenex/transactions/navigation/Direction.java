package com.torrenex.transactions.navigation;

/**
 * The direction in which a cursor is stepped.
 */
public enum Direction {
	NEXT, PREVIOUS
}
