/*
 * Fetches the service name from a jakarta.xml.ws.Service instance by reflection. The static block
 * resolves the class and its getServiceName method once, passing lookup failures to ProbeRegistry.
 * getServiceName returns null when either lookup failed, when the argument is not a Service (null
 * included), or when the call throws.
 */
package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.h.a.webservice.WebServiceInterceptor;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;

public class JakartaWsLoaderContextImpl implements WebServiceInterceptor.ServiceNameSource {
	public static final JakartaWsLoaderContextImpl INSTANCE = new JakartaWsLoaderContextImpl();
	
	private static final Class serviceClass;
	private static final Method getServiceNameMethod;

	static {
		Method method = null;
		Class cls = null;
		try {
			cls = Class.forName("jakarta.xml.ws.Service");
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
