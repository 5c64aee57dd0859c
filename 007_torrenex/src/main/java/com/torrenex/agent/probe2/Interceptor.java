/*
 * Callback contract for intercepting calls: beforeCall sees the target object and the argument
 * array, onReturn the return value and onThrow the throwable, and each may throw any Throwable.
 * openScope returns an array of InterceptionMethod values.
 */
package com.torrenex.agent.probe2;

public interface Interceptor extends ConfigProvider {
    void beforeCall(ProbeContext pc, Object calledObject, Class callerClass, String callerClassName,
                    String calleeMethodName, String calleeMethodSignature, Object[] callArguments) throws Throwable;

    void onReturn(ProbeContext pc, Class callerClass,
                  String callerClassName, String calleeMethodName,
                  String calleeMethodSignature, Object returnValue) throws Throwable;

    void onThrow(ProbeContext pc, Class callerClass,
                 String callerClassName, String calleeMethodName, String calleeMethodSignature,
                 Throwable throwable) throws Throwable;

    InterceptionMethod[] openScope();
}
