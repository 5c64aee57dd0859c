package com.torrenex.agent.common.collections;

import java.util.Arrays;

/**
 * A growing list of int values.
 */
public class IntList {

	private int[] values;
	private int size;

	public IntList() {
		this(16);
	}

	public IntList(int capacity) {
		values = new int[Math.max(capacity, 1)];
	}

	public void addInt(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public int getInt(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException(index + " >= " + size);
		}
		return values[index];
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		size = 0;
	}
}
