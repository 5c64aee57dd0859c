package com.torrenex.agent.base.callee.context.impl.httpclient;

import com.torrenex.agent.marker.Callee;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.message.HttpRequestWrapper;

/**
 * A request that the client sends in place of the application's one: headers set on it reach the request,
 * and a classic request's entity is the wrapped request's.
 */
@Callee
public class ConfigurableRequestWrapper extends HttpRequestWrapper implements ClassicHttpRequest {

    private final HttpRequest request;

    public ConfigurableRequestWrapper(HttpRequest request) {
        super(request);
        this.request = request;
    }

    @Override
    public HttpEntity getEntity() {
        return request instanceof ClassicHttpRequest ? ((ClassicHttpRequest) request).getEntity() : null;
    }

    @Override
    public void setEntity(HttpEntity entity) {
        if (request instanceof ClassicHttpRequest) {
            ((ClassicHttpRequest) request).setEntity(entity);
        }
    }
}
