/*
 * Keeps Trackers in insertion order in an ArrayList and hands them out through an iterator whose
 * remove always throws, so callers can read the list but not shrink it.
 */
package com.torrenex.agent.telemetry.model;

import com.torrenex.agent.core.instrument.tracking.Tracker;

import java.util.ArrayList;
import java.util.Iterator;

public class EntryList implements Iterable<Tracker> {

	private ArrayList<Tracker> items = new ArrayList<Tracker>();

	public void add(Tracker tracker) {
		items.add(tracker);
	}
	
	@Override
	public Iterator<Tracker> iterator() {
		return new EntryIterator(items.iterator());
	}
	
	public int size() {
		return items.size();
	}
	
	/**
	 * The hint is ignored; the backing list grows on its own as add is called.
	 */
	public void ensureCapacity(int capacity) {
		//nothing
	}

	/**
	 * Returns a new, separate empty list; this list's items are left as they are.
	 */
	public EntryList createEmpty() {
		return new EntryList();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Implements the raw Iterator, so next returns Object; nextEntry returns the same element
	 * typed as Tracker.
	 */
	public static class EntryIterator implements Iterator {

		private Iterator<Tracker> delegate;

		protected EntryIterator(Iterator<Tracker> delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		public Tracker nextEntry() {
			return delegate.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object next() {
			return nextEntry();
		}
	}

}
