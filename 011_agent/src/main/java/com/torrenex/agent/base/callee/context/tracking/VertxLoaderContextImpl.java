/*
 * Wraps io.vertx.core.Handler objects in generated proxies. The constructor builds one proxy
 * factory, but only when Handler is found and is an interface. wrapHandler passes each handler and
 * its type code to that factory. When the class is absent, is not an interface, or the factory
 * cannot be built, handlerFactory stays null and handlers are returned unchanged.
 */
package com.torrenex.agent.base.callee.context.tracking;

import com.torrenex.agent.base.interception.HandlerContext;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator;

import org.jetbrains.annotations.Nullable;

public class VertxLoaderContextImpl implements HandlerContext {

    public static final VertxLoaderContextImpl INSTANCE = new VertxLoaderContextImpl();

    @Nullable
    private final ProxyFactory handlerFactory;

    public VertxLoaderContextImpl() {
        ProxyFactory factory = null;
        try {
            Class<?> handlerClass = Class.forName("io.vertx.core.Handler");
            if (handlerClass.isInterface()) {
                factory = ProxyGenerator.createFactory(handlerClass, "com/torrenex/agent/base/callee/VertxHandler", true, ProxyGenerator.MethodAccess.NONE, ProxyGenerator.MethodAccess.NONE, ProxyGenerator.MethodAccess.NONE, true);
            }
        } catch (final Throwable t) {
            ProbeRegistry.handleThrowable(t);
        }
        this.handlerFactory = factory;
    }

    /**
     * If create throws, the error is reported and the original handler is returned. A null
     * returned by create is passed straight through.
     */
    @Override
    public Object wrapHandler(final Object handler, final int type) {
        if (handlerFactory != null) {
            try {
                return handlerFactory.create(handler, null, null, type);
            } catch (final Throwable t) {
                ProbeRegistry.handleThrowable(t);
            }
        }
        return handler;
    }

}
