package com.torrenex.agent.base.util.queue;

import java.util.ArrayList;

/**
 * A stack of the most recent elements, null elements included.
 */
public class RecentQueue<T> {

	private final ArrayList<T> elements;

	public RecentQueue(int capacity) {
		elements = new ArrayList<>(capacity);
	}

	public void push(T element) {
		elements.add(element);
	}

	/**
	 * The most recent element, removed. Throws when the queue is empty.
	 */
	public T pop() {
		return elements.remove(elements.size() - 1);
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public int size() {
		return elements.size();
	}
}
