/*
 * Reads the service name from a javax.xml.ws.Service by reflection. The class and its
 * getServiceName method are resolved once in the static block, with failures passed to
 * ProbeRegistry. Because of the isInstance check, a null or non-Service argument returns null
 * without invoking; invocation failures also return null.
 */
package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.h.a.webservice.WebServiceInterceptor;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;

public class WsLoaderContextImpl implements WebServiceInterceptor.ServiceNameSource {
	public static final WsLoaderContextImpl INSTANCE = new WsLoaderContextImpl();
	
	private static final Class serviceClass;
	private static final Method getServiceNameMethod;

	static {
		Method method = null;
		Class cls = null;
		try {
			cls = Class.forName("javax.xml.ws.Service");
			method = Reflect.findMethod(cls, "getServiceName").value;
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
		}
		serviceClass = cls;
		getServiceNameMethod = method;
	}

	@Override
	public Object getServiceName(Object service) {
		if ((serviceClass != null) && (getServiceNameMethod != null) && serviceClass.isInstance(service)) {
			try {
				return getServiceNameMethod.invoke(service, Reflect.NO_ARGS);
			} catch (Throwable ex) {
			}
		}
		return null;
	}
}
