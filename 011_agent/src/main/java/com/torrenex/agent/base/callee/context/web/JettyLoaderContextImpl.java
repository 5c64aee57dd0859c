/*
 * Reads the HTTP method, path, query and headers from Jetty server requests by reflection. The
 * static block looks up Request.getMethod, getHeaders and getHttpURI, then HttpURI.getQuery and
 * getPath and HttpFields.get, all in one try block. A failure there leaves that Method and every
 * later one null. Query and path first fetch the HttpURI object through getHttpUri, and headers
 * first fetch the HttpFields object through getHeaders; a null or a throw anywhere along either
 * chain gives null. The method accessor returns an empty string in those cases instead, never
 * null.
 */
package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.probe2.context.web.WebRequestContext;
import com.torrenex.agent.base.probe2.context.web.ClassResolver;
import com.torrenex.agent.base.probe2.context.web.LoaderKey;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JettyLoaderContextImpl implements WebRequestContext {

	public static final JettyLoaderContextImpl INSTANCE = new JettyLoaderContextImpl();
	
	private static final Method getMethodMethod;
	private static final Method getHeadersMethod;
	private static final Method getHttpUriMethod;
	private static final Method getQueryMethod;
	private static final Method getPathMethod;
	private static final Method getHeaderMethod;

	static {
		Method method = null;
		Method headers = null;
		Method httpUri = null;
		Method query = null;
		Method path = null;
		Method headerGet = null;
		try {
			Class<?> requestClass = Class.forName("org.eclipse.jetty.server.Request");
			method = Reflect.findMethod(requestClass, "getMethod").value;
			headers = Reflect.findMethod(requestClass, "getHeaders").value;
			httpUri = Reflect.findMethod(requestClass, "getHttpURI").value;

			Class<?> httpUriClass = Class.forName("org.eclipse.jetty.http.HttpURI");
			query = Reflect.findMethod(httpUriClass, "getQuery").value;
			path = Reflect.findMethod(httpUriClass, "getPath").value;
			headerGet = Reflect.findMethod(Class.forName("org.eclipse.jetty.http.HttpFields"), "get", String.class).value;
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
		}	
		getMethodMethod = method;
		getHeadersMethod = headers;
		getHttpUriMethod = httpUri;
		getQueryMethod = query;
		getPathMethod = path;
		getHeaderMethod = headerGet;
	}

	@Override
	@NotNull
	public String getMethod(Object request) {
		if (getMethodMethod != null) {
			try {
				String s = (String)getMethodMethod.invoke(request);
				// A null verb from the request is mapped to an empty string, matching the
				// unavailable and failure branches.
				return (s == null) ? "" : s;
			} catch (Throwable ex) {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Shared first hop for the query and path getters; exceptions propagate so the callers' catch
	 * blocks turn them into null.
	 */
	@Nullable
	private Object getHttpUri(Object request) throws InvocationTargetException, IllegalAccessException {
		if (getHttpUriMethod != null) {
			return getHttpUriMethod.invoke(request);
		} else {
			return null;
		}
	}

	@Override
	@Nullable
	public String getQueryString(Object request) {
		if (getQueryMethod != null) {
			try {
				Object httpUri = getHttpUri(request);
				if (httpUri == null)
					return null;
				return (String)getQueryMethod.invoke(httpUri);
			} catch (Throwable ex) {
			}
		}
		return null;
	}

	@Override
	@Nullable
	public String getRequestUri(Object request) {
		if (getPathMethod != null) {
			try {
				Object httpUri = getHttpUri(request);
				if (httpUri == null)
					return null;
				return (String)getPathMethod.invoke(httpUri);
			} catch (Throwable ex) {
			}
		}
		return null;
	}

	/**
	 * Only getHeadersMethod is checked up front; if the HttpFields.get lookup had failed, invoking
	 * the null Method throws and the catch returns null. args becomes the argument array for get,
	 * so it must hold one String, e.g. {"Host"}.
	 */
	@Override
	@Nullable
	public String getHeader(Object request, Object[] args) {
		if (getHeadersMethod != null) {
			try {
				Object headers = getHeadersMethod.invoke(request);
				if (headers == null)
					return null;
				return (String)getHeaderMethod.invoke(headers, args);
			} catch (Throwable ex) {
			}
		}
		return null;
	}

	@Override
	@Nullable
	public String getHeader(Object request, String name) {
		if (getHeadersMethod != null) {
			try {
				Object headers = getHeadersMethod.invoke(request);
				if (headers == null)
					return null;
				return (String)getHeaderMethod.invoke(headers, name);
			} catch (Throwable ex) {
			}
		}
		return null;
	}

	/** Single-entry cache, keyed by the identity of the names array and the loader key. */
	private static String[] cachedNames;
	private static LoaderKey cachedLoaderKey;
	private static ValueDescriber[] cachedClasses;

	/**
	 * Same one-entry cache, compared by reference, as resolveClasses in the servlet contexts, but
	 * resolution uses the loader of this Jetty context class; loaderKey is compared yet never
	 * handed to ClassResolver.
	 */
	@Override
	public ValueDescriber[] resolveClasses(String[] names, LoaderKey loaderKey) {
		synchronized (JettyLoaderContextImpl.class) {
			if (cachedNames == names && cachedLoaderKey == loaderKey) return cachedClasses;
			ValueDescriber[] describers = ClassResolver.resolve(names, JettyLoaderContextImpl.class.getClassLoader());
			cachedNames = names;
			cachedLoaderKey = loaderKey;
			cachedClasses = describers;
			return describers;
		}
	}

	@Override
	public boolean isJakarta() {
		return false;
	}

	/**
	 * Both flags are constant false for this context.
	 */
	@Override
	public boolean isCompatible() {
		return false;
	}
}
