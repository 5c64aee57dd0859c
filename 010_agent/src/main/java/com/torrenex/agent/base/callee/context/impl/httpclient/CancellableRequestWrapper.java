package com.torrenex.agent.base.callee.context.impl.httpclient;

import com.torrenex.agent.marker.Callee;

import org.apache.hc.core5.concurrent.Cancellable;
import org.apache.hc.core5.concurrent.CancellableDependency;
import org.apache.hc.core5.http.HttpRequest;

/**
 * The wrapper of a request that can be cancelled: the client hands the running exchange to the
 * application's request, so that cancelling that request still aborts it.
 */
@Callee
public class CancellableRequestWrapper extends ConfigurableRequestWrapper implements CancellableDependency {

    private final CancellableDependency dependency;

    public CancellableRequestWrapper(HttpRequest request) {
        super(request);
        this.dependency = (CancellableDependency) request;
    }

    @Override
    public void setDependency(Cancellable cancellable) {
        dependency.setDependency(cancellable);
    }

    @Override
    public boolean isCancelled() {
        return dependency.isCancelled();
    }

    @Override
    public boolean cancel() {
        return dependency.cancel();
    }
}
