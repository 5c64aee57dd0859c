/*
 * Presents a primitive array as a read-only List without copying it. The constructor stores the
 * array in the field of its element type and records a matching type code and length; get switches
 * on that code to read and autobox one element. Later writes to the array show through the list,
 * and the add and set inherited from AbstractList throw UnsupportedOperationException.
 */
package com.torrenex.agent.base.util;

import java.util.AbstractList;

public class PrimitiveArrayList extends AbstractList {

	private boolean[] booleans;
	private byte[] bytes;
	private short[] shorts;
	private char[] chars;
	private int[] ints;
	private float[] floats;
	private long[] longs;
	private double[] doubles;

	private int typeCode;
	private int length;

	/**
	 * Anything else, including null or an Object[], matches no branch and leaves typeCode 0 and
	 * length 0. The list is then empty, and get returns null for any index.
	 */
	public PrimitiveArrayList(Object primitiveArray) {
		if (primitiveArray instanceof boolean[]) {
			booleans = (boolean[]) primitiveArray;
			typeCode = 4;
			length = booleans.length;
		}
		else if (primitiveArray instanceof char[]) {
			chars = (char[]) primitiveArray;
			typeCode = 5;
			length = chars.length;
		}
		else if (primitiveArray instanceof float[]) {
			floats = (float[]) primitiveArray;
			typeCode = 6;
			length = floats.length;
		}
		else if (primitiveArray instanceof double[]) {
			doubles = (double[]) primitiveArray;
			typeCode = 7;
			length = doubles.length;
		}
		else if (primitiveArray instanceof byte[]) {
			bytes = (byte[]) primitiveArray;
			typeCode = 8;
			length = bytes.length;
		}
		else if (primitiveArray instanceof short[]) {
			shorts = (short[]) primitiveArray;
			typeCode = 9;
			length = shorts.length;
		}
		else if (primitiveArray instanceof int[]) {
			ints = (int[]) primitiveArray;
			typeCode = 10;
			length = ints.length;
		}
		else if (primitiveArray instanceof long[]) {
			longs = (long[]) primitiveArray;
			typeCode = 11;
			length = longs.length;
		}
	}

	public int getTypeCode() {
		return typeCode;
	}

	@Override
	public Object get(int index) {
		// Indexes the array directly, so an index outside 0 to length-1 throws
		// ArrayIndexOutOfBoundsException.
		switch (typeCode) {
		case 4:
			return booleans[index];
		case 5:
			return chars[index];
		case 6:
			return floats[index];
		case 7:
			return doubles[index];
		case 8:
			return bytes[index];
		case 9:
			return shorts[index];
		case 10:
			return ints[index];
		case 11:
			return longs[index];
		default:
			return null;
		}
	}

	@Override
	public int size() {
		return length;
	}

}
