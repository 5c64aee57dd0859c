package com.torrenex.agent.core.util.collections;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Keeps the latest elements up to its capacity; adding to a full buffer drops the oldest one.
 */
public class RingBuffer<T> extends AbstractCollection<T> {

	private final ArrayDeque<T> elements = new ArrayDeque<T>();
	private int capacity;

	public RingBuffer(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public boolean add(T element) {
		if (capacity <= 0) {
			return false;
		}
		while (elements.size() >= capacity) {
			elements.pollFirst();
		}
		return elements.add(element);
	}

	public int capacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
		while (elements.size() > Math.max(capacity, 0)) {
			elements.pollFirst();
		}
	}

	@Override
	public Iterator<T> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
