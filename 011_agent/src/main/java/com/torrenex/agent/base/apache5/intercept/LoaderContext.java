package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps the subscription source of a reactive client call in a generated proxy that carries the trace of
 * the request into the subscription (HttpRecorder.JERSEY_ON_SUBSCRIBE_CLASS, instrumented by the HTTP
 * client probe). Without the library's interface, objects stay unwrapped.
 */
public abstract class LoaderContext implements ContextWrapper {
	private ProxyFactory factory;
	private boolean initialized;

	/**
	 * The interface of the subscription source, in the library's class loader.
	 */
	@NotNull
	protected abstract Class getTargetClass() throws ClassNotFoundException;

	@Override
	public Object wrap(Object argument, TraceNode trace) {
		ProxyFactory proxyFactory = getFactory();
		return proxyFactory == null ? argument : proxyFactory.create(argument, trace, null, 0);
	}

	private synchronized ProxyFactory getFactory() {
		if (!initialized) {
			initialized = true;
			try {
				Class targetClass = getTargetClass();
				if (targetClass.isInterface()) {
					factory = ProxyGenerator.createFactory(targetClass, HttpRecorder.JERSEY_ON_SUBSCRIBE_CLASS, true,
							ProxyGenerator.MethodAccess.NONE, ProxyGenerator.MethodAccess.NONE, ProxyGenerator.MethodAccess.FINAL);
				}
			} catch (Throwable t) {
				ProbeRegistry.handleThrowable(t);
			}
		}
		return factory;
	}
}
