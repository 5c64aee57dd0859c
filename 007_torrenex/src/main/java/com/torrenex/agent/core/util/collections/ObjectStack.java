package com.torrenex.agent.core.util.collections;

import java.util.ArrayList;

/**
 * A stack of objects of one thread.
 */
public class ObjectStack<T> {

	private final ArrayList<T> elements = new ArrayList<T>();

	public void push(T element) {
		elements.add(element);
	}

	/**
	 * Null for an empty stack.
	 */
	public T pop() {
		return elements.isEmpty() ? null : elements.remove(elements.size() - 1);
	}

	public T peek() {
		return elements.isEmpty() ? null : elements.get(elements.size() - 1);
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}
}
