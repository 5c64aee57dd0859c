/*
 * Last-in-first-out stack kept separately for each thread through a ThreadLocal, so values pushed
 * on one thread never appear on another.
 */
package com.torrenex.agent.probe2;

import java.util.ArrayList;
import java.util.List;

public class ThreadStack<T> {
	private ThreadLocal<ArrayList<T>> stack = new ThreadLocal<ArrayList<T>>() {
		protected ArrayList<T> createList() {
			return new ArrayList<T>();
		}

		// Each thread gets its own empty list on first access.
		protected ArrayList<T> initialValue() {
			return createList();
		}
	};

	public void push(T value) {
		stack.get().add(value);
	}

	public T pop() {
		List<T> list = stack.get();
		// On an empty stack remove(-1) throws IndexOutOfBoundsException, and peek does the same;
		// check isEmpty first.
		return list.remove(list.size() - 1);
	}

	public T peek() {
		List<T> list = stack.get();
		return list.get(list.size() - 1);
	}

	public int size2() {
		return stack.get().size();
	}

	public List<T> asList() {
		// Returns the thread's live list, not a copy.
		return stack.get();
	}

	public boolean isEmpty() {
		return size2() == 0;
	}
}
