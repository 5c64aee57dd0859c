/*
 * Adapts java.net.http objects for the HTTP client probe. The accessor methods cast their untyped
 * arguments to HttpRequest or HttpResponse, and trackBody wraps a BodyHandler so that the response
 * status reaches a ContextHolder together with a payload. With body tracking on, the wrapper puts
 * a JProfilerBodySubscriber around the delegate's subscriber. With it off, the status is reported
 * as soon as the response info arrives, and the delegate's subscriber is returned unchanged.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.marker.Keep;
import com.torrenex.agent.marker.KeepMembers;
import com.torrenex.agent.base.apache5.intercept.HttpClientHelper;
import com.torrenex.agent.base.callee.JProfilerBodySubscriber;
import com.torrenex.agent.base.events.buffer.ProbeLogger;
import com.torrenex.agent.base.util.ContextHolder;
import com.torrenex.agent.base.util.JavaVersion;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

@Keep
public class JavaHttpClientHelperImpl<T> implements HttpClientHelper<T> {

    /**
     * Both fields stay null below Java 17. If the lookup fails both stay null, and if only
     * generation fails the factory stays null. Whenever the factory is set, the class is set too,
     * because the class local is assigned before the factory is created.
     */
    private static final TrustedSubscriber subscriberFactory;
    private static final Class<?> trustedSubscriberClass;
    static {
        Class clazz = null;
        TrustedSubscriber factory = null;
        if (JavaVersion.majorVersion < 17) {
            clazz = null;
        } else {
            try {
                // A Throwable here is only logged, so BodyHandler falls back to plain wrapping
                // instead of failing the static initializer.
                clazz = Class.forName("jdk.internal.net.http.ResponseSubscribers$TrustedSubscriber");
                factory = TrustedSubscriberGenerator.create(clazz, JProfilerBodySubscriber.class);
            } catch (Throwable t) {
                ProbeLogger.logThrowable(t);
            }
        }
        trustedSubscriberClass = clazz;
        subscriberFactory = factory;
    }

    /**
     * The choice works like this: bodyTracking true gives BodyHandler, which wraps the subscriber,
     * and false gives InitialTimeBodyHandler, which only reports the status.
     */
    private static <T, P> HttpResponse.BodyHandler<T> wrapBodyHandler(HttpResponse.BodyHandler<T> bodyHandler, ContextHolder<P> resultHandler, P payload, boolean bodyTracking) {
        return bodyTracking ? new BodyHandler<>(bodyHandler, resultHandler, payload)
                          : new InitialTimeBodyHandler<>(bodyHandler, resultHandler, payload);
    }

    @Override
    public Object trackBody(Object httpResponse, ContextHolder<T> resultHandler, T payload, boolean bodyTracking) {
        // Despite its name, httpResponse must be a HttpResponse.BodyHandler, and any other type
        // fails this cast with a ClassCastException.
        return wrapBodyHandler((HttpResponse.BodyHandler) httpResponse, resultHandler, payload, bodyTracking);
    }
    
    @Override
    public int getStatusCode(Object httpResponse) {
        return ((HttpResponse)httpResponse).statusCode();
    }
    
    @Override
    public URI getRequestUri(Object httpRequest) {
        return ((HttpRequest)httpRequest).uri();
    }
    
    @Override
    public String getRequestMethod(Object httpRequest) {
        return ((HttpRequest)httpRequest).method();
    }

    @Override
    public String getHost(Object httpRequest) {
        return ((HttpRequest)httpRequest).uri().getHost();
    }

    @Keep
    @KeepMembers
    static class BodyHandler<T,P> implements HttpResponse.BodyHandler<T> {
        
        private final ContextHolder<P> resultHandler;
        private final HttpResponse.BodyHandler<T> bodyHandler;
        private final P payload;
        
        public BodyHandler(HttpResponse.BodyHandler<T> bodyHandler, ContextHolder<P> resultHandler, P payload) {
            this.bodyHandler = bodyHandler;
            this.resultHandler = resultHandler;
            this.payload = payload;
        }
        
        @Override
        public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo responseInfo) {
            HttpResponse.BodySubscriber<T> bodySubscriber = bodyHandler.apply(responseInfo);
            // A null subscriber from the delegate is passed through with no wrapping and no status
            // reported.
            if (bodySubscriber == null) {
                return null;
            }
            // Checking the factory first also guards isInstance, since the class is non-null
            // whenever the factory is. Subscribers of the internal trusted type go through the
            // generated factory, and all others get a plain JProfilerBodySubscriber carrying the
            // status code.
            if (JavaHttpClientHelperImpl.subscriberFactory != null && JavaHttpClientHelperImpl.trustedSubscriberClass.isInstance(bodySubscriber)) {
                return (JProfilerBodySubscriber<T,P>)subscriberFactory.intercept(bodySubscriber, resultHandler, payload, responseInfo.statusCode());
            }
            return new JProfilerBodySubscriber<T,P>(bodySubscriber, resultHandler, payload, responseInfo.statusCode());
        }
        
    }

    @Keep
    @KeepMembers
    static class InitialTimeBodyHandler<T,P> implements HttpResponse.BodyHandler<T> {
        
        private final ContextHolder<P> resultHandler;
        private final HttpResponse.BodyHandler<T> bodyHandler;
        private final P payload;

        public InitialTimeBodyHandler(HttpResponse.BodyHandler<T> bodyHandler, ContextHolder<P> resultHandler, P payload) {
            this.bodyHandler = bodyHandler;
            this.resultHandler = resultHandler;
            this.payload = payload;
        }

        @Override
        public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo responseInfo) {
            // The status is reported before the delegate runs, so it is recorded even if the
            // delegate throws or the body is never read.
            resultHandler.onStatus(payload, responseInfo.statusCode());
            return bodyHandler.apply(responseInfo);
        }
        
    }

}
