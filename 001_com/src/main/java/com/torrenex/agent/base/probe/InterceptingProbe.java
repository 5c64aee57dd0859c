/*
 * Forwards each instrumented-method callback to the wrapped interceptor, cast to
 * MethodInterceptor, and passes along an optional ProbeSession as the call context. The
 * three-argument constructor also hands that session to an InterceptorBase, so the probe and its
 * interceptor share one session. With no session the probe reports itself disabled but accepts
 * every class; with one, both answers come from the session. getIndex returns the index given at
 * construction, which AbstractProbe uses to build callee class names.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.api.probe.interceptor.Interceptor;
import com.torrenex.agent.base.api.probe.interceptor.MethodInterceptor;
import com.torrenex.agent.base.interceptor.InterceptorBase;

/**
 * Probe implementation that forwards all callbacks to an interceptor.
 *
 */
public class InterceptingProbe extends AbstractProbe {

    /**
     * Session passed to the interceptor on every callback; it stays null when the two-argument
     * constructor is used.
     */
    private ProbeSession context;

    private int index;

    public InterceptingProbe(Interceptor interceptor, int index) {
        super(interceptor);
        this.index = index;
    }

    public InterceptingProbe(Interceptor interceptor, ProbeSession context, int index) {
        this(interceptor, index);
        this.context = context;
        if (interceptor instanceof InterceptorBase) {
            ((InterceptorBase)interceptor).setContext(context);
        }
    }

    public void onEnter(Object that, Class target, String targetClass, String methodName, String signature,
                        Object[] args) throws Throwable {
        ((MethodInterceptor)interceptor).interceptionEnter(context, that, target, targetClass, methodName, signature, args);
    }

    public void onExit(Class target, String targetClass, String methodName, String signature, Object value)
            throws Throwable {
        ((MethodInterceptor)interceptor).interceptionExit(context, target, targetClass, methodName, signature, value);
    }

    public void onExceptionExit(Class target, String targetClass, String methodName, String signature, Throwable error)
            throws Throwable {
        ((MethodInterceptor)interceptor).interceptionExceptionExit(context, target, targetClass, methodName, signature, error);
    }

    public boolean isDisabled() {
        if (context == null) {
            return true;
        }
        return context.isDisabled();
    }

    @Override
    public int getIndex() {
        return index;
    }

    public boolean accepts(String targetClass) {
        if (context == null) {
            return true;
        }
        return context.accepts(targetClass);
    }

}
