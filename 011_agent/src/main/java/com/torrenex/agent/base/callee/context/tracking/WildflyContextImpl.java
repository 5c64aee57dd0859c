/*
 * Pulls context-data maps out of org.jboss EJB client and interceptor objects by reflection.
 * getInvocationContextData goes from a receiver invocation context to its client invocation
 * context and then reuses getClientContextData, so it needs both of those handles.
 * getInterceptorContextData reads the interceptor context directly. Each of the three methods is
 * looked up separately, and a missing handle or a failed call gives null.
 */
package com.torrenex.agent.base.callee.context.tracking;

import com.torrenex.agent.base.interception.ServerTracking;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;
import java.util.Map;

public class WildflyContextImpl implements ServerTracking.InvocationDataContext {

    public static final WildflyContextImpl INSTANCE = new WildflyContextImpl();

    private static final Method contextDataMethod;
    private static final Method clientInvocationContextMethod;
    private static final Method interceptorContextDataMethod;

    static {
        Method contextDataMethod_ = null;
        try {
            contextDataMethod_ = Reflect.findMethod(Class.forName("org.jboss.ejb.client.EJBClientInvocationContext"), "getContextData", new Class[0]).value;
        } catch (final Throwable t) {
            // ignore
        }
        contextDataMethod = contextDataMethod_;

        Method clientInvocationContextMethod_ = null;
        try {
            clientInvocationContextMethod_ = Reflect.findMethod(Class.forName("org.jboss.ejb.client.EJBReceiverInvocationContext"), "getClientInvocationContext", new Class[0]).value;
        } catch (final Throwable t) {
            // ignore
        }
        clientInvocationContextMethod = clientInvocationContextMethod_;

        Method interceptorContextDataMethod_ = null;
        try {
            interceptorContextDataMethod_ = Reflect.findMethod(Class.forName("org.jboss.invocation.InterceptorContext"), "getContextData", new Class[0]).value;
        } catch (final Throwable t) {
            // ignore;
        }
        interceptorContextDataMethod = interceptorContextDataMethod_;
    }

    /**
     * A null client invocation context returns null at once. Otherwise the result is whatever
     * getClientContextData gives, which is still null when contextDataMethod was not found, even
     * though the first step worked.
     */
    @Override
    public Map getInvocationContextData(final Object obj) {
        if (clientInvocationContextMethod != null) {
            try {
                Object clientInvocationContext = clientInvocationContextMethod.invoke(obj, Reflect.NO_ARGS);
                if (clientInvocationContext == null) {
                    return null;
                }
                return getClientContextData(clientInvocationContext);

            } catch (Throwable t) {
                // ignore;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the context data as a plain Object without a cast, unlike the Map-typed client
     * accessors.
     */
    @Override
    public Object getInterceptorContextData(final Object obj) {
        if (interceptorContextDataMethod != null) {
            try {
                return interceptorContextDataMethod.invoke(obj, Reflect.NO_ARGS);
            } catch (Throwable t) {
                // ignore;
            }

        }
        return null;
    }

    /**
     * The result is cast to Map. A value of another type raises ClassCastException, which is
     * caught and turned into null.
     */
    @Override
    public Map getClientContextData(final Object obj) {
        if (contextDataMethod != null) {
            try {
                return (Map) contextDataMethod.invoke(obj, Reflect.NO_ARGS);
            } catch (Throwable t) {
                // ignore;
            }
        }
        return null;
    }

}
