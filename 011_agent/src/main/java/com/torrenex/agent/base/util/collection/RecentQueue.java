package com.torrenex.agent.base.util.collection;

/**
 * A stack that keeps only its most recent entries: pushing onto a full stack drops the oldest one.
 */
public class RecentQueue<T> {

	private final Object[] entries;
	private int top;
	private int size;

	public RecentQueue(int capacity) {
		entries = new Object[capacity];
	}

	public void push(T value) {
		top = (top + 1) % entries.length;
		entries[top] = value;
		if (size < entries.length) {
			size++;
		}
	}

	@SuppressWarnings("unchecked")
	public T pop() {
		if (size == 0) {
			return null;
		}
		T value = (T) entries[top];
		entries[top] = null;
		top = (top + entries.length - 1) % entries.length;
		size--;
		return value;
	}

	/**
	 * The most recent entry, null if the stack is empty.
	 */
	@SuppressWarnings("unchecked")
	public T current() {
		return size == 0 ? null : (T) entries[top];
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		while (size > 0) {
			pop();
		}
	}
}
