package com.torrenex.agent.base.util;

/**
 * The new length of a growing array.
 */
public class ArrayGrowth {

	private static final int MAX_LENGTH = Integer.MAX_VALUE - 8;

	/**
	 * The old length plus the larger of the minimum and the preferred growth, capped below the
	 * largest array the VM allocates. Throws OutOfMemoryError when even the minimum does not fit.
	 */
	public static int newCapacity(int oldLength, int minGrowth, int prefGrowth) {
		int length = oldLength + Math.max(minGrowth, prefGrowth);
		if (length > 0 && length <= MAX_LENGTH) {
			return length;
		}
		int minLength = oldLength + minGrowth;
		if (minLength < 0) {
			throw new OutOfMemoryError("Required array length " + oldLength + " + " + minGrowth + " is too large");
		}
		return Math.max(minLength, MAX_LENGTH);
	}
}
