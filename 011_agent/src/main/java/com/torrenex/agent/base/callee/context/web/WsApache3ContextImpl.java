/*
 * Sets a request header on a Commons HttpClient HttpMethod through reflection. The static block
 * looks up setRequestHeader(String, String) once and silently leaves it null if the class is
 * absent. In that case setRequestHeader does nothing, and any failure while invoking is also
 * swallowed.
 */
package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.h.a.webservice.WebServiceInterceptor;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;

public class WsApache3ContextImpl implements WebServiceInterceptor.HeaderWriter {
	public static final WsApache3ContextImpl INSTANCE = new WsApache3ContextImpl();
	
	/** Nullable, if not available. */
	private static final Method setRequestHeaderMethod;
	
	static {
		Method method = null;
		try {
			method = Reflect.findMethod(Class.forName("org.apache.commons.httpclient.HttpMethod"), "setRequestHeader", String.class, String.class).value;
		} catch (Throwable ex) {
		}
		setRequestHeaderMethod = method;
	}
	
	@Override
	public void setRequestHeader(Object request, String name, String value) {
		if (setRequestHeaderMethod != null) {
			try {
				setRequestHeaderMethod.invoke(request, name, value);
			} catch (Throwable ex) {
			}
		}
	}
}
