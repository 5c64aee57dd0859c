/*
 * Reads and sets system headers on the JDK HTTP client's internal request through reflection,
 * behind a single shared INSTANCE. The static initializer defines JdkHeaderAccessor from the agent
 * path and instantiates it. If that fails, a no-op instance takes its place, which ignores
 * setHeader and returns null from getHeaders. JdkHeaderAccessor resolves its methods once; any
 * lookup failure leaves a null method, which turns the matching operation into a no-op or a null
 * result.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe.loading.ClassDefiner;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class HeaderAccessor {
	
	public static final HeaderAccessor INSTANCE;
	
	static {
		HeaderAccessor instance = null;
		// Defining the accessor in the platform loader can fail (no agent path, no jar entry); the
		// fallback below is used then.
		try {
			Class cls = ClassDefiner.defineClass(JdkHeaderAccessor.class.getName(),
					Agent.getAgentPath(), ClassDefiner.definingLoader());
			// The defined class is a separate copy of JdkHeaderAccessor; only the no-argument
			// constructor is used.
			instance = (HeaderAccessor) cls.getDeclaredConstructor().newInstance();
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
		
		if (instance == null) {
			instance = new HeaderAccessor() {
				@Override
				public void setHeader(Object target, String key, String value) {					
				}
				
				@Override
				public Map getHeaders(Object request) {
					return null;
				}
			};
		}

		INSTANCE = instance;
	}
	
	public abstract void setHeader(Object target, String key, String value);
	
	public abstract Map getHeaders(Object request);

	
	public static class JdkHeaderAccessor extends HeaderAccessor {
		
		private static final Method setHeaderMethod;
		private static final Method getSystemHeadersBuilderMethod;
		private static final Method headersMapMethod;
		
		static {
			Method setHeaderM = null;
			Method getSystemHeadersBuilderM = null;
			try {
				// Both methods come from the same class lookup, so a failure there leaves both
				// null.
				Class cls = Class.forName("jdk.internal.net.http.HttpRequestImpl");
				setHeaderM = Reflect.findMethodHierarchy(cls, "setSystemHeader", String.class, String.class).value;
				getSystemHeadersBuilderM = Reflect.findMethodHierarchy(cls, "getSystemHeadersBuilder", new Class[0]).value;
			} catch (Throwable t) {
				// Ignore
			}
			setHeaderMethod = setHeaderM;
			getSystemHeadersBuilderMethod = getSystemHeadersBuilderM;
			
			Method headersMapM = null;
			try {
				headersMapM = Reflect.findMethodHierarchy(Class.forName("jdk.internal.net.http.common.HttpHeadersBuilder"), "map", new Class[0]).value;				
			} catch (Throwable t) {
				// Ignore
			}
			headersMapMethod = headersMapM;
		}
		
		@Override
		public Map getHeaders(Object request) {
			// Both methods must have resolved. A null builder or any invocation error yields null
			// rather than an exception.
			if (getSystemHeadersBuilderMethod != null && headersMapMethod != null) {
				try {
					Object builder = getSystemHeadersBuilderMethod.invoke(request, Reflect.NO_ARGS);
					if (builder == null) {
						return null;
					}
					return (Map) headersMapMethod.invoke(builder, Reflect.NO_ARGS);
				} catch (Throwable t) {
					return null;
				}	
			}
			return null;
		}
		
		@Override
		public void setHeader(Object target, String key, String value) {
			// Invocation errors, including a target of the wrong type, are swallowed, so the
			// header is silently not set.
			if (setHeaderMethod != null) {
				try {
					setHeaderMethod.invoke(target, key, value);
				} catch (Throwable t) {
					// Ignore
				} 
			} 
		}		
	}
}
