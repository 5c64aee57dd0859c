/*
 * Gives reflective access to javax.servlet HttpServletRequest objects: method, request URI,
 * servlet path, query string and headers. The static block resolves all five Methods once and
 * records in available whether the whole lookup succeeded. Each getter tests available, invokes
 * the matching Method on the given request and casts the result to String. Failures in the query
 * string and servlet path getters are reported to ProbeRegistry, while the others are swallowed.
 * resolveClasses keeps one cached result for this class, guarded by the class lock.
 */
package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.probe2.context.web.ClassResolver;
import com.torrenex.agent.base.probe2.context.web.AbstractServletContext;
import com.torrenex.agent.base.probe2.context.web.LoaderKey;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

/**
 * Reflection-based access to requests of the javax.servlet API.
 */
public class ServletLoaderContextImpl extends AbstractServletContext {
	public static final ServletLoaderContextImpl INSTANCE = new ServletLoaderContextImpl();
	
	private static final Method servletPathMethod;
	private static final Method requestUriMethod;
	private static final Method queryStringMethod;
	private static final Method headerMethod;
	private static final Method methodMethod;
	private static final boolean available;

	static {
		Method servletPath = null;
		Method requestUri = null;
		Method queryString = null;
		Method header = null;
		Method httpMethod = null;
		// If any lookup throws, ok stays false and every getter short-circuits, even though
		// earlier Methods may already be assigned.
		boolean ok = false;
		try {
			Class<?> requestClass = Class.forName("javax.servlet.http.HttpServletRequest");
			servletPath = Reflect.findMethod(requestClass, "getServletPath").value;
			requestUri = Reflect.findMethod(requestClass, "getRequestURI").value;
			queryString = Reflect.findMethod(requestClass, "getQueryString").value;
			header = Reflect.findMethod(requestClass, "getHeader", String.class).value;
			httpMethod = Reflect.findMethod(requestClass, "getMethod").value;
			ok = true;
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
		}
		servletPathMethod = servletPath;
		requestUriMethod = requestUri;
		queryStringMethod = queryString;
		headerMethod = header;
		methodMethod = httpMethod;
		available = ok;
	}

	@Override
	public boolean isJakarta() {
		return false;
	}

	@Override
	@Nullable
	public String getQueryString(Object request) {
		if (available) {
			try {
				return (String) queryStringMethod.invoke(request, Reflect.NO_ARGS);
			} catch (Throwable ex) {
				ProbeRegistry.handleThrowable(ex);
			}
		}
		return null;
	}

	@Override
	@Nullable
	public String getHeader(Object request, Object[] args) {
		if (available) {
			try {
				return (String) headerMethod.invoke(request, args);
			} catch (Throwable ex) {
			}
		}
		return null;
	}

	/**
	 * Passes the single name as the reflective argument; the Object[] overload above instead
	 * expects the caller to supply the whole argument array.
	 */
	@Override
	@Nullable
	public String getHeader(Object request, String name) {
		if (available) {
			try {
				return (String) headerMethod.invoke(request, name);
			} catch (Throwable ex) {
			}
		}
		return null;
	}

	@Override
	@Nullable
	public String getServletPath(Object request) {
		if (available) {
			try {
				return (String) servletPathMethod.invoke(request, Reflect.NO_ARGS);
			} catch (Throwable ex) {
				ProbeRegistry.handleThrowable(ex);
			}
		}
		return null;
	}

	@Override
	@Nullable
	public String getRequestUri(Object request) {
		if (available) {
			try {
				return (String) requestUriMethod.invoke(request, Reflect.NO_ARGS);
			} catch (Throwable ex) {
			}
		}
		return null;
	}

	@Override
	public String getMethod(Object request) {
		if (available) {
			try {
				return (String) methodMethod.invoke(request, Reflect.NO_ARGS);
			} catch (Throwable ex) {
			}
		}
		// An unavailable API or a failing call yields "GET" as the default verb rather than null.
		return "GET";
	}

	@Override
	public boolean isAvailable() {
		return available;
	}

	/** Single-entry cache, keyed by the identity of the names array and the loader key. */
	private static String[] cachedNames;
	private static LoaderKey cachedLoaderKey;
	private static ValueDescriber[] cachedClasses;

	/**
	 * loaderKey only forms part of the cache key; classes are always resolved through the loader
	 * of this class. Example: two calls with the same names array and key resolve once; a third
	 * call with another key resolves anew and evicts the first entry.
	 */
	@Override
	public ValueDescriber[] resolveClasses(String[] names, LoaderKey loaderKey) {
		synchronized (ServletLoaderContextImpl.class) {
			if (cachedNames == names && cachedLoaderKey == loaderKey) return cachedClasses;
			ValueDescriber[] describers = ClassResolver.resolve(names, ServletLoaderContextImpl.class.getClassLoader());
			cachedNames = names;
			cachedLoaderKey = loaderKey;
			cachedClasses = describers;
			return describers;
		}
	}
}
