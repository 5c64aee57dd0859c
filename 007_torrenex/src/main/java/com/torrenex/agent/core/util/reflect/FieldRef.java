package com.torrenex.agent.core.util.reflect;

import java.lang.reflect.Field;

/**
 * A field made accessible, or null when the class has no such field; reading and writing it never throws.
 */
public class FieldRef {

	public final Field field;

	public FieldRef(Field field) {
		this.field = field;
	}

	public Object get(Object target) {
		try {
			return field == null ? null : field.get(target);
		} catch (Throwable t) {
			return null;
		}
	}

	public void set(Object target, Object value) {
		try {
			if (field != null) {
				field.set(target, value);
			}
		} catch (Throwable t) {
			// left unchanged
		}
	}
}
