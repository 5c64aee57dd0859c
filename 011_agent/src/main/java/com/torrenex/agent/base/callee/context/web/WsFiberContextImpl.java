/*
 * Returns the packet of a JAX-WS runtime Fiber by reflection. getPacket is looked up once in the
 * static block, ignoring failures. The getter returns null when the class is absent, the argument
 * has another type, or the call throws.
 */
package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.h.a.webservice.WebServiceInterceptor;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;

public class WsFiberContextImpl implements WebServiceInterceptor.ResultSource {
	public static final WsFiberContextImpl INSTANCE = new WsFiberContextImpl();
	
	private static final Method getPacketMethod;

	static {
		Method method = null;
		try {
			method = Reflect.findMethod(Class.forName("com.sun.xml.ws.api.pipe.Fiber"), "getPacket").value;
		} catch (Throwable ex) {
		}
		getPacketMethod = method;
	}

	@Override
	public Object getPacket(Object fiber) {
		if (getPacketMethod != null) {
			try {
				return getPacketMethod.invoke(fiber, Reflect.NO_ARGS);
			} catch (Throwable ex) {
			}
		}
		return null;
	}

}
