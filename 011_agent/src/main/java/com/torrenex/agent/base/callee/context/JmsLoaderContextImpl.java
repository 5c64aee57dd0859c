/*
 * Reads a message's JMS destination by reflection on javax.jms.Message. The getJMSDestination
 * method is found once in the static initializer through Reflect.findMethodHierarchy. If the
 * method wasn't found or the call fails, extractJmsDestination returns the empty string.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe.impl.JmsInterceptor;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;

public class JmsLoaderContextImpl implements JmsInterceptor.DestinationExtractor {

	public static final JmsLoaderContextImpl INSTANCE = new JmsLoaderContextImpl();

	private static final Method getJmsDestinationMethod;
	static {
		Method m = null;
		try {
			final Class<?> messageClazz = Class.forName("javax.jms.Message");
			m = Reflect.findMethodHierarchy(messageClazz, "getJMSDestination", new Class[0]).value;
		} catch (Throwable e) {
			ProbeRegistry.handleThrowable(e);
		}
		getJmsDestinationMethod = m;
	}

	@Override
	public Object extractJmsDestination(Object message){
		if (getJmsDestinationMethod != null) {
			// Invocation failures are dropped silently, unlike lookup failures, which go to
			// ProbeRegistry.handleThrowable.
			try {
				return getJmsDestinationMethod.invoke(message, Reflect.NO_ARGS);
			} catch (Throwable e) {
			}
		}
		return "";
	}

}
