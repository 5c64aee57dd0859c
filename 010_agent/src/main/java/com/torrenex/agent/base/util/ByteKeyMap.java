/*
 * Maps string keys to values so that a lookup can be made straight from bytes in a ByteBuffer,
 * without first decoding them into a String. Keys are encoded as UTF-8 and wrapped as the
 * ByteBuffer keys of a HashMap, which compare by their remaining bytes. putString records the
 * longest encoded key, a narrows a caller's buffer to a candidate length before the lookup, and
 * the entry set view decodes keys back to Strings while iterating.
 */
package com.torrenex.agent.base.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ByteKeyMap<T> extends AbstractMap {
	private Map<ByteBuffer, T> entries = new HashMap<ByteBuffer, T>();
	private int maxKeyLength = 0;

	/**
	 * AbstractMap.putAll calls put for each entry, which sends every key through putString, so
	 * maxKeyLength covers the initial keys too.
	 */
	public ByteKeyMap(Map<String, T> keys) {
		putAll(keys);
	}
	
	public int getMaxKeyLength() {
		return maxKeyLength;
	}

	/**
	 * Returns the reflective handle of a(ByteBuffer, int), or null after printing the error if it
	 * cannot be found.
	 */
	public static Method getLookupMethod() {
		try {
			return ByteKeyMap.class.getMethod("a", ByteBuffer.class, int.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// Looked up by name in getLookupMethod.
	public T a(ByteBuffer buffer, int length) {
		// Narrowing the limit makes the key's equals and hashCode cover exactly length bytes from
		// the current position; for example, position 4 and length 3 compare bytes 4 to 6. The
		// limit stays changed afterwards, and a length reaching past the capacity throws
		// IllegalArgumentException.
		buffer.limit(buffer.position() + length);
		return entries.get(buffer);
	}

	@Override
	public T get(Object key) {
		// Only String keys are encoded and looked up; any other key, a ByteBuffer included, gives
		// null.
		if (key instanceof String) {
			try {
				return entries.get(ByteBuffer.wrap(((String)key).getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	@Override
	public int size() {
		return entries.size();
	}

	public T putString(String key, T value) {
		try {
			byte[] bytes = key.getBytes("UTF-8");
			// The length is counted in encoded bytes, not characters, so a single character
			// outside ASCII counts as 2 or more.
			maxKeyLength = Math.max(maxKeyLength, bytes.length);
			return entries.put(ByteBuffer.wrap(bytes), value);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	@NotNull
	@Override
	public Set<Entry<String, T>> entrySet() {
		// Returns a fresh view on each call, backed by the same HashMap, so clearing the view
		// empties this map.
		return new EntrySetView();
	}
	
	Iterator<Entry<String, T>> entryIterator() {
		final Iterator<Entry<ByteBuffer, T>> iterator = entries.entrySet().iterator();
		return new Iterator<Entry<String, T>>() {
			
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public Entry<String, T> next() {
				Entry<ByteBuffer, T> next = iterator.next();
				try {
					// Each key is decoded into a new String as its entry is reached; remove
					// deletes from the backing map.
					return new EntryWrapper<T>(next);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			public void remove() {
				iterator.remove();
			}

		};
	}

	private final class EntrySetView extends AbstractSet<Entry<String, T>> {
		@NotNull
		@Override
		public Iterator<Entry<String, T>> iterator() {
			return entryIterator();
		}
		
		@Override
		public boolean contains(Object obj) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean remove(Object obj) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public int size() {
			return entries.size();
		}
		
		@Override
		public void clear() {
			entries.clear();
		}
	}

	@Override
	public Object put(Object key, Object value) {
		// A key that is not a String fails with ClassCastException, and a null key fails when it
		// is encoded.
		return putString((String)key, (T)value);
	}
	
	private static class EntryWrapper<T> implements Entry {
		private final String key;
		private final Entry<ByteBuffer, T> entry;

		public EntryWrapper(Entry<ByteBuffer, T> entry) throws UnsupportedEncodingException {
			this.key = new String(entry.getKey().array(), entry.getKey().arrayOffset() + entry.getKey().position(), entry.getKey().limit(), "UTF-8");
			this.entry = entry;
		}

		public String getKeyString() {
			return key;
		}

		@Override
		public T getValue() {
			return entry.getValue();
		}

		public Object setValue(Object value) {
			return entry.setValue((T)value);
		}

		/**
		 * Equality and hash code follow the wrapped byte-keyed entry, not the decoded key String.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			EntryWrapper that = (EntryWrapper)obj;
			if (!this.entry.equals(that.entry)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			return this.entry.hashCode();
		}

		@Override
		public Object getKey() {
			return getKeyString();
		}
	}

}
