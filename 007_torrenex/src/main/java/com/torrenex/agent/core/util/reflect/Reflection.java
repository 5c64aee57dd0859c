package com.torrenex.agent.core.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Lookups of classes, methods and fields that probes read objects of instrumented libraries with. Members
 * are searched in the class and its superclasses and made accessible.
 */
public class Reflection {

	/**
	 * The class of that name as the loader of the given class sees it, null if it cannot be loaded.
	 */
	public static Class findClass(Class context, String name) {
		try {
			return Class.forName(name, false, context.getClassLoader());
		} catch (Throwable t) {
			return null;
		}
	}

	public static MethodRef methodRef(Class type, String name, Class... parameterTypes) {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name, parameterTypes);
				method.setAccessible(true);
				return new MethodRef(method);
			} catch (Throwable t) {
				// looked up in the superclass
			}
		}
		try {
			return new MethodRef(type.getMethod(name, parameterTypes));
		} catch (Throwable t) {
			return new MethodRef(null);
		}
	}

	public static FieldRef fieldRef(Class type, String name) {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return new FieldRef(field);
			} catch (Throwable t) {
				// looked up in the superclass
			}
		}
		return new FieldRef(null);
	}
}
