package com.torrenex.agent.core.util.reflect;

import java.lang.reflect.Method;

/**
 * A method made accessible, or null when the class has no such method; invoking it never throws.
 */
public class MethodRef {

	public final Method method;

	public MethodRef(Method method) {
		this.method = method;
	}

	public Object invoke(Object target, Object... args) {
		try {
			return method == null ? null : method.invoke(target, args);
		} catch (Throwable t) {
			return null;
		}
	}
}
