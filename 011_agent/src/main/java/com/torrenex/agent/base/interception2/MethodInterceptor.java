package com.torrenex.agent.base.interception2;

/**
 * Receives the calls of an intercepted method, identified by its method id.
 */
public interface MethodInterceptor {

    void onEnter(Class caller, ScriptResolver resolver, Object target, Object[] args, int methodId) throws Exception;

    void onExit(Object returnValue, Class caller, ScriptResolver resolver, int methodId) throws Exception;

    void onError(Throwable throwable, Class caller, ScriptResolver resolver, int methodId) throws Exception;

    /**
     * Called when the interceptor is replaced and no longer receives calls.
     */
    void release();
}
