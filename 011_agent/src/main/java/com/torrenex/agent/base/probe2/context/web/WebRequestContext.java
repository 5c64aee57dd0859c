package com.torrenex.agent.base.probe2.context.web;

import com.torrenex.agent.base.callback.ValueDescriber;

/**
 * Reads an HTTP server request of one server API by reflection.
 */
public interface WebRequestContext {

    String getMethod(Object request);

    String getQueryString(Object request);

    String getRequestUri(Object request);

    /**
     * args is the argument list of the API's header getter: the header name.
     */
    String getHeader(Object request, Object[] args);

    String getHeader(Object request, String name);

    ValueDescriber[] resolveClasses(String[] names, LoaderKey loaderKey);

    boolean isJakarta();

    /**
     * Whether the API was found in the loader of this context.
     */
    boolean isCompatible();
}
