package com.torrenex.agent.base.field.lookup;

import com.torrenex.agent.base.probe.ContextValue;

/**
 * Base of the field readers: the data they read from, the argument array passed to the lookup (the key
 * in slot 0) and the name given at creation, which describe returns in place of the lookup's.
 */
abstract class AbstractFieldReader implements ContextValue {
	protected Object data;
	protected final Object[] args = new Object[1];
	protected String cachedName;

	protected void setup(Object data, String name) {
		this.data = data;
		this.cachedName = name;
	}
}
