package com.torrenex.agent.core.util.context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Per-thread state of a probe that reads the objects of the instrumented library by reflection. Each method
 * or field handle starts as the unresolved marker and is resolved once on the first object's class; a
 * handle that could not be resolved is null and reads as null.
 */
public class CallContext {

	public static final Method UNRESOLVED_METHOD = marker("unresolvedMethod");
	public static final Field UNRESOLVED_FIELD = markerField();

	private static Object unresolvedField;

	private static Method marker(String name) {
		try {
			return CallContext.class.getDeclaredMethod(name);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field markerField() {
		try {
			return CallContext.class.getDeclaredField("unresolvedField");
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void unresolvedMethod() {
	}

	/**
	 * The public method without parameters of that name, looked up in the class and its superclasses.
	 */
	public Method resolveMethod(Method method, Class type, String name) {
		if (method != UNRESOLVED_METHOD) {
			return method;
		}
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Method result = c.getDeclaredMethod(name);
				result.setAccessible(true);
				return result;
			} catch (Throwable t) {
				// looked up in the superclass
			}
		}
		return null;
	}

	public Field resolveField(Field field, Class type, String name) {
		if (field != UNRESOLVED_FIELD) {
			return field;
		}
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field result = c.getDeclaredField(name);
				result.setAccessible(true);
				return result;
			} catch (Throwable t) {
				// looked up in the superclass
			}
		}
		return null;
	}

	public Object invoke(Method method, Object target) {
		if (method == null || target == null) {
			return null;
		}
		try {
			return method.invoke(target);
		} catch (Throwable t) {
			return null;
		}
	}

	public Object invoke(Field field, Object target) {
		if (field == null || target == null) {
			return null;
		}
		try {
			return field.get(target);
		} catch (Throwable t) {
			return null;
		}
	}
}
