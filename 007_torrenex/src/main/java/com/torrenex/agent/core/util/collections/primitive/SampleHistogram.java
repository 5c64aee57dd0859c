package com.torrenex.agent.core.util.collections.primitive;

import java.util.Arrays;

/**
 * A growing list of int values, recorded in order. As a selection of ids it accepts the ids it holds, or
 * every id while it is empty.
 */
public class SampleHistogram {

	private int[] values;
	private int size;

	public SampleHistogram() {
		this(16);
	}

	public SampleHistogram(int capacity) {
		values = new int[Math.max(capacity, 1)];
	}

	public synchronized void record(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public synchronized int get(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException(index + " of " + size);
		}
		return values[index];
	}

	public synchronized int size() {
		return size;
	}

	public synchronized void clear() {
		size = 0;
	}

	public synchronized int[] toArray() {
		return Arrays.copyOf(values, size);
	}

	public synchronized boolean accepts(int id) {
		if (size == 0) {
			return true;
		}
		for (int i = 0; i < size; i++) {
			if (values[i] == id) {
				return true;
			}
		}
		return false;
	}
}
