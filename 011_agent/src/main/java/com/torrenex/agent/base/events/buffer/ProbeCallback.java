/*
 * Callbacks for an intercepted method: onCall receives the captured arguments, onReturn a result
 * and onThrow a throwable; isTargetClass and isActive let a caller filter by class and by
 * activity.
 */
package com.torrenex.agent.base.events.buffer;

/**
 * A callback interface for probes
 *
 */
public interface ProbeCallback {

    void onCall(Object reserved, Class myclass, String targetClassName, String methodName, String methodDesc,
            Object[] object) throws Throwable;

    void onReturn(Class myClass, String arg1, String arg2, String returnType, Object result) throws Throwable;

    void onThrow(Class clazz, String arg1, String arg2, String exceptionType, Throwable th) throws Throwable;

    boolean isTargetClass(final String internalName);

    boolean isActive();

}
