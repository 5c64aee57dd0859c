package com.torrenex.agent.base.jmx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts a value entered for an MBean attribute or operation parameter to the type that the MBean info
 * declares, through its text: a primitive or wrapper by its valueOf method, another class by its static
 * valueOf(String) or its String constructor.
 */
public class ValueConverter {

	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

	static {
		PRIMITIVES.put("boolean", Boolean.class);
		PRIMITIVES.put("byte", Byte.class);
		PRIMITIVES.put("char", Character.class);
		PRIMITIVES.put("short", Short.class);
		PRIMITIVES.put("int", Integer.class);
		PRIMITIVES.put("long", Long.class);
		PRIMITIVES.put("float", Float.class);
		PRIMITIVES.put("double", Double.class);
	}

	public static Object convert(Object value, String type) throws ClassNotFoundException, NoSuchMethodException,
			InvocationTargetException, InstantiationException, IllegalAccessException {
		if (value == null) {
			return null;
		}
		Class<?> cls = PRIMITIVES.get(type);
		if (cls == null) {
			cls = Class.forName(type);
		}
		if (cls.isInstance(value)) {
			return value;
		}
		String text = value.toString();
		if (cls == Character.class) {
			if (text.length() != 1) {
				throw new IllegalArgumentException("not a character: " + text);
			}
			return text.charAt(0);
		}
		try {
			Method valueOf = cls.getMethod("valueOf", String.class);
			if (Modifier.isStatic(valueOf.getModifiers()) && cls.isAssignableFrom(valueOf.getReturnType())) {
				return valueOf.invoke(null, text);
			}
		} catch (NoSuchMethodException e) {
			// the String constructor then
		}
		return cls.getConstructor(String.class).newInstance(text);
	}
}
