/*
 * Callback contract for a probe: before-call, normal-return and exception events of an intercepted
 * method, plus checks of whether it accepts a direction and is active.
 */
package com.torrenex.agent.cache;

public interface ProbeHandler {

	void beforeCall(Object owner, Class clazz, String className, String methodName, String methodSignature, Object args[]) throws Throwable;

	void onReturn(Class c, String className, String methodName, String methodSignature, Object result) throws Throwable;

	void onThrow(Class c, String className, String methodName, String methodSignature, Throwable throwable) throws Throwable;

	boolean accepts(String direction);

	boolean isActive();

}
