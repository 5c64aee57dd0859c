package com.torrenex.agent.base.probe2.context.web;

import com.torrenex.agent.base.callback.ValueDescriber;

/**
 * Reads the requests of a web server or servlet API; implemented in the library's class loader.
 */
public interface WebRequestContext {

	boolean isJakarta();

	/**
	 * Whether the library in this class loader is one this context can read.
	 */
	boolean isCompatible();

	String getMethod(Object request);

	String getQueryString(Object request);

	String getRequestUri(Object request);

	/**
	 * The header named by the first argument.
	 */
	String getHeader(Object request, Object[] args);

	String getHeader(Object request, String name);

	/**
	 * The header scripts of the given class names, compiled in this context's class loader.
	 */
	ValueDescriber[] resolveClasses(String[] names, LoaderKey loaderKey);
}
