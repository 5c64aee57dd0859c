/*
 * Handler that forwards call, return and throw events to its interceptor while naming a given
 * CalleeProbe as the engine. Its order is fixed at construction instead of coming from a depth.
 * Without a probe, isActive and accepts report true and events go out with a null engine.
 */
package com.torrenex.agent.cache;

import com.torrenex.agent.probe2.ConfigProvider;
import com.torrenex.agent.probe2.Interceptor;
import com.torrenex.agent.probe3.AbstractProbe;

public class ForwardingCallee extends CalleeBase {

	private CalleeProbe probe;

	private int order;

	public ForwardingCallee(ConfigProvider interceptor, int order) {
		super(interceptor);
		this.order = order;
	}

	/**
	 * Registers the given probe as engine of an AbstractProbe interceptor, as CalleeProbe's
	 * constructor does for itself.
	 */
	public ForwardingCallee(ConfigProvider interceptor, CalleeProbe probe, int order) {
		this(interceptor, order);
		this.probe = probe;
		if (interceptor instanceof AbstractProbe) {
			((AbstractProbe) interceptor).setEngine(probe);
		}
	}

	public void beforeCall(Object owner, Class clazz, String className, String methodName, String methodSignature, Object[] args) throws Throwable {
		((Interceptor) interceptor).beforeCall(probe, owner, clazz, className, methodName, methodSignature, args);
	}

	public void onReturn(Class c, String className, String methodName, String methodSignature, Object result) throws Throwable {
		((Interceptor) interceptor).onReturn(probe, c, className, methodName, methodSignature, result);
	}

	public void onThrow(Class c, String className, String methodName, String methodSignature, Throwable throwable) throws Throwable {
		((Interceptor) interceptor).onThrow(probe, c, className, methodName, methodSignature, throwable);
	}

	public boolean isActive() {
		return probe == null ? true : probe.isActive();
	}

	/**
	 * This order feeds probeName, for example order -1 gives suffix "PM1".
	 */
	public int getOrder() {
		return order;
	}

	@Override
	public boolean accepts(String direction) {
		return probe == null ? true : probe.accepts(direction);
	}

}
