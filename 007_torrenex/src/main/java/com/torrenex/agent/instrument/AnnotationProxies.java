package com.torrenex.agent.instrument;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Annotations made from what a class file holds, before the class is loaded: proxies of the annotation
 * type whose handler answers the elements.
 */
public class AnnotationProxies {

	public static <T extends Annotation> T create(Class<T> annotationType, InvocationHandler handler) {
		return annotationType.cast(Proxy.newProxyInstance(annotationType.getClassLoader(), new Class<?>[] {annotationType}, handler));
	}
}
