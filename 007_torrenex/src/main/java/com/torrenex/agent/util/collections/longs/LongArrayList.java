package com.torrenex.agent.util.collections.longs;

import com.torrenex.agent.impl.util.collection.primitive.LongIterator;

import java.util.Arrays;

/**
 * A list of longs in an array that grows as they are added.
 */
public class LongArrayList implements LongList {

	private long[] values;
	private int size;

	public LongArrayList() {
		this(10);
	}

	public LongArrayList(int capacity) {
		values = new long[capacity];
	}

	public void add(long value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, Math.max(10, size * 2));
		}
		values[size++] = value;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public long get(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		return values[index];
	}

	public LongIterator longIterator() {
		return new LongIterator() {
			private int next;

			@Override
			public boolean hasNext() {
				return next < size;
			}

			@Override
			public long next() {
				return get(next++);
			}
		};
	}

	/**
	 * As a list prints, such as "[1, 2]".
	 */
	@Override
	public String toString() {
		return Arrays.toString(Arrays.copyOf(values, size));
	}
}
