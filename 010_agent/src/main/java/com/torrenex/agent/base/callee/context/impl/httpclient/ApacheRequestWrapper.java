/*
 * Wraps an HttpCore 5 request in a ConfigurableRequestWrapper that is given one header via
 * setHeader. The CancellableRequestWrapper subtype is chosen when the request also implements
 * CancellableDependency. Any other object is returned unchanged, as is the input when anything
 * throws.
 */
package com.torrenex.agent.base.callee.context.impl.httpclient;

import com.torrenex.agent.marker.Callee;
import com.torrenex.agent.base.hook.reactive.ObjectWrapper;

import org.apache.hc.core5.concurrent.CancellableDependency;
import org.apache.hc.core5.http.HttpRequest;

@Callee
public class ApacheRequestWrapper implements ObjectWrapper {
    /**
     * Catching Throwable means a failure leaves the caller with its original, unwrapped object.
     */
    @Override
    public Object wrap(Object object, String name, String value) {
        try {
            return wrapRequest(object, name, value);
        } catch (Throwable e) {
            return object;
        }
    }

    /**
     * Returns the input unchanged when the object is not an HttpRequest.
     */
    private static Object wrapRequest(Object object, String name, String value) {
        if (object instanceof HttpRequest) {
            ConfigurableRequestWrapper wrapper;
            if (object instanceof CancellableDependency) {
                wrapper = new CancellableRequestWrapper((HttpRequest) object);
            } else {
                wrapper = new ConfigurableRequestWrapper((HttpRequest) object);
            }
            wrapper.setHeader(name, value);
            return wrapper;
        } else {
            return object;
        }
    }

}
