/*
 * Field reader that resolves its key from the data object on the first read, unless init was given
 * one, and formats every later read against that same key.
 */
package com.torrenex.agent.base.field.lookup;

class LazyFieldReader extends AbstractFieldReader {

	// marks a key that has not been resolved yet
	private static final Object UNRESOLVED = new Object();
	
	private CachedLookup lookup;
	private Object resolved;

	public void init(CachedLookup _lookup, Object data, Object keyObject, String name) {
		super.setup(data, name);
		lookup = _lookup;
		if (keyObject == null) {
			resolved = UNRESOLVED;
		} else {
			resolved = keyObject;
		}
	}
	
	@Override
	public String readField(String key) {
		// A null result from resolveKey is kept too, so later reads return null without resolving
		// again.
		if (resolved == UNRESOLVED) {
			resolved = lookup.resolveKey(data);
		}
		if (resolved == null) {
			return null;
		}
		args[0] = key;
		return lookup.formatSafe(resolved, args);
	}

	@Override
	public String describe() {
		if (cachedName == null) {
			return lookup.describeKey(data);
		} else {
			return cachedName;
		}
	}

}
