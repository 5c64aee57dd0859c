/*
 * Key-value store contract pairing object get/put with long-valued get/put helpers.
 */
package com.torrenex.agent.base.probe;

public interface ContextStore {

	Object get(Object key);

	Object put(Object key, Object value);

	long getLong(Object key);

	long putLong(Object key, long value);
}
