/*
 * Resolves a Reactor Netty HTTP client's configuration method, private HttpClientConfig fields and
 * Netty response and header methods by reflection, once in the constructor, and shares the result
 * through INSTANCE. getConfiguration turns a connector object into the config object, which the
 * field getters and setters then take as their httpClientConfig argument. Every accessor checks
 * its member first and falls back to a fixed default (null, false, "GET", 0 or "/") or does
 * nothing when the member is unresolved. If the reflective call throws, the throwable goes to
 * ProbeRegistry.handleThrowable and the same default applies, so no accessor lets an exception
 * escape.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class ReactorClientLoaderContextImpl {

    public static final ReactorClientLoaderContextImpl INSTANCE = new ReactorClientLoaderContextImpl();

    private final Method configurationMethod;

    /**
     * Only whether this field holds null is read, by isDeferredConf.
     */
    private final Field deferredConfField;

    private final Field uriField;

    private final Field uriStrField;

    private final Field baseUrlField;

    private final Field methodField;

    private final Field headersField;

    private final Field doOnResponseField;

    private final Field doOnResponseErrorField;

    private final Field doOnRequestErrorField;

    private final Field doOnRequestField;

    private final Field doOnDisconnectedField;

    /**
     * Declared on HttpClientInfos and invoked on whatever object getClientInfosResourceUrl
     * receives.
     */
    private final Method clientInfosResourceUrlMethod;

    private final Method statusMethod;

    private final Method codeMethod;

    /**
     * Used together with setMethod and headersField by setHeader, which needs all three.
     */
    private final Method copyMethod;

    private final Method setMethod;

    /**
     * All lookups share one try block. When a Class.forName or lookup throws, the remaining
     * lookups are skipped, so members resolved before the failure keep their values and every
     * later one stays null. For example, if ClientTransportConfig cannot be loaded, the
     * HttpClientConfig fields are still usable, but doOnDisconnected, resourceUrl, status, code,
     * copy and set are all null.
     */
    public ReactorClientLoaderContextImpl() {
        Method configuration = null;
        Field deferredConf = null;
        Field uri = null;
        Field uriStr = null;
        Field baseUrl = null;
        Field httpMethod = null;
        Field headers = null;
        Field doOnResponse = null;
        Field doOnResponseError = null;
        Field doOnRequestError = null;
        Field doOnRequest = null;
        Field doOnDisconnected = null;
        Method resourceUrl = null;
        Method status = null;
        Method code = null;
        Method copy = null;
        Method set = null;
        try {
            Class httpClientConnect = Class.forName("reactor.netty.http.client.HttpClientConnect");
            configuration = Reflect.findMethod(httpClientConnect, "configuration", new Class[0]).value;
            Class httpClientConfig = Class.forName("reactor.netty.http.client.HttpClientConfig");
            deferredConf = Reflect.findField(httpClientConfig, "deferredConf").value;
            uri = Reflect.findField(httpClientConfig, "uri").value;
            uriStr = Reflect.findField(httpClientConfig, "uriStr").value;
            baseUrl = Reflect.findField(httpClientConfig, "baseUrl").value;
            httpMethod = Reflect.findField(httpClientConfig, "method").value;
            headers = Reflect.findField(httpClientConfig, "headers").value;
            doOnResponse = Reflect.findField(httpClientConfig, "doOnResponse").value;
            doOnResponseError = Reflect.findField(httpClientConfig, "doOnResponseError").value;
            doOnRequestError = Reflect.findField(httpClientConfig, "doOnRequestError").value;
            doOnRequest = Reflect.findField(httpClientConfig, "doOnRequest").value;
            Class clientTransportConfig = Class.forName("reactor.netty.transport.ClientTransportConfig");
            doOnDisconnected = Reflect.findField(clientTransportConfig, "doOnDisconnected").value;
            Class httpClientInfos = Class.forName("reactor.netty.http.client.HttpClientInfos");
            resourceUrl = Reflect.findMethod(httpClientInfos, "resourceUrl", new Class[0]).value;
            Class httpClientResponse = Class.forName("reactor.netty.http.client.HttpClientResponse");
            status = Reflect.findMethod(httpClientResponse, "status", new Class[0]).value;
            Class httpResponseStatus = Class.forName("io.netty.handler.codec.http.HttpResponseStatus");
            code = Reflect.findMethod(httpResponseStatus, "code", new Class[0]).value;
            Class httpHeaders = Class.forName("io.netty.handler.codec.http.HttpHeaders");
            copy = Reflect.findMethod(httpHeaders, "copy", new Class[0]).value;
            set = Reflect.findMethod(httpHeaders, "set", String.class, Object.class).value;
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
        }
        // The locals let each final field be assigned exactly once, whatever point the try block
        // reached.
        this.configurationMethod = configuration;
        this.uriField = uri;
        this.deferredConfField = deferredConf;
        this.uriStrField = uriStr;
        this.baseUrlField = baseUrl;
        this.methodField = httpMethod;
        this.headersField = headers;
        this.doOnResponseField = doOnResponse;
        this.doOnResponseErrorField = doOnResponseError;
        this.doOnRequestErrorField = doOnRequestError;
        this.doOnRequestField = doOnRequest;
        this.doOnDisconnectedField = doOnDisconnected;
        this.clientInfosResourceUrlMethod = resourceUrl;
        this.statusMethod = status;
        this.codeMethod = code;
        this.copyMethod = copy;
        this.setMethod = set;
    }

    /**
     * Invokes the no-argument configuration() on the connector; the result is the object the other
     * accessors read and write.
     */
    public @Nullable
    Object getConfiguration(Object httpClientConnect) {
        try {
            if (configurationMethod == null) {
                return null;
            }
            return configurationMethod.invoke(httpClientConnect, Reflect.NO_ARGS);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return null;
        }
    }

    /**
     * True only when the deferredConf field holds a non-null value; false when the field is
     * unresolved or the read fails.
     */
    public boolean isDeferredConf(Object httpClientConfig) {
        try {
            if (deferredConfField == null) {
                return false;
            }
            return deferredConfField.get(httpClientConfig) != null;
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return false;
        }
    }

    /**
     * The cast sits inside the try, so a value of an unexpected type gives null rather than an
     * exception.
     */
    public @Nullable
    URI getUri(Object httpClientConfig) {
        try {
            if (uriField == null) {
                return null;
            }
            return (URI) uriField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return null;
        }
    }

    public @Nullable
    String getUriStr(Object httpClientConfig) {
        try {
            if (uriStrField == null) {
                return null;
            }
            return (String) uriStrField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return null;
        }
    }

    public @Nullable
    String getBaseUrl(Object httpClientConfig) {
        try {
            if (baseUrlField == null) {
                return null;
            }
            return (String) baseUrlField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return null;
        }
    }

    /**
     * Gives "GET" in three cases: the field is unresolved, it holds null, or the read fails.
     * Otherwise the method object's String.valueOf form is returned.
     */
    public String getMethod(Object httpClientConfig) {
        try {
            if (methodField == null) {
                return "GET";
            }
            Object object = methodField.get(httpClientConfig);
            return object == null ? "GET" : String.valueOf(object);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return "GET";
        }
    }

    /**
     * Each doOn* getter returns the field's current callback. The matching setter overwrites the
     * field as a whole, so an earlier callback survives only if the caller took it from the getter
     * and chains it.
     */
    public @Nullable
    BiConsumer getDoOnResponse(Object httpClientConfig) {
        try {
            if (doOnResponseField == null) {
                return null;
            }
            return (BiConsumer) doOnResponseField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return null;
        }
    }

    /**
     * Silently does nothing when the field was not resolved.
     */
    public void setDoOnResponse(Object httpClientConfig, BiConsumer callback) {
        try {
            if (doOnResponseField != null) {
                doOnResponseField.set(httpClientConfig, callback);
            }
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
        }
    }

    public @Nullable
    BiConsumer getDoOnResponseError(Object httpClientConfig) {
        try {
            if (doOnResponseErrorField == null) {
                return null;
            }
            return (BiConsumer) doOnResponseErrorField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return null;
        }
    }

    public void setDoOnResponseError(Object httpClientConfig, BiConsumer callback) {
        try {
            if (doOnResponseErrorField != null) {
                doOnResponseErrorField.set(httpClientConfig, callback);
            }
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
        }
    }

    public @Nullable
    BiConsumer getDoOnRequestError(Object httpClientConfig) {
        try {
            if (doOnRequestErrorField == null) {
                return null;
            }
            return (BiConsumer) doOnRequestErrorField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return null;
        }
    }

    public void setDoOnRequestError(Object httpClientConfig, BiConsumer callback) {
        try {
            if (doOnRequestErrorField != null) {
                doOnRequestErrorField.set(httpClientConfig, callback);
            }
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
        }
    }

    public @Nullable
    BiConsumer getDoOnRequest(Object httpClientConfig) {
        try {
            if (doOnRequestField == null) {
                return null;
            }
            return (BiConsumer) doOnRequestField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return null;
        }
    }

    public void setDoOnRequest(Object httpClientConfig, BiConsumer callback) {
        try {
            if (doOnRequestField != null) {
                doOnRequestField.set(httpClientConfig, callback);
            }
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
        }
    }

    /**
     * Unlike the other callbacks, this field is declared on ClientTransportConfig and holds a
     * single-argument Consumer.
     */
    public @Nullable
    Consumer getDoOnDisconnected(Object httpClientConfig) {
        try {
            if (doOnDisconnectedField == null) {
                return null;
            }
            return (Consumer) doOnDisconnectedField.get(httpClientConfig);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return null;
        }
    }

    /**
     * Does nothing when the field is unresolved; any failure during the write is only reported.
     */
    public void setDoOnDisconnected(Object httpClientConfig, Consumer callback) {
        try {
            if (doOnDisconnectedField != null) {
                doOnDisconnectedField.set(httpClientConfig, callback);
            }
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
        }
    }

    /**
     * Takes two steps: status() on the response, then code() on the returned status, which is
     * unboxed to int. For a 404 response, status() yields the status object and code() yields 404.
     * The result is 0 when either method is unresolved, status() returns null, or a call fails.
     */
    public int getStatusCode(Object response) {
        try {
            if (statusMethod == null || codeMethod == null) {
                return 0;
            }
            Object status = statusMethod.invoke(response, Reflect.NO_ARGS);
            if (status == null) {
                return 0;
            }
            return (int) codeMethod.invoke(status, Reflect.NO_ARGS);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return 0;
        }
    }

    /**
     * Does not change the headers object stored in the config. It copies it, calls set on the copy
     * (which replaces any values already under that name), then stores the value set returns back
     * in the field. Any missing method or null intermediate value returns early, leaving the field
     * unchanged.
     */
    public void setHeader(Object httpClientConfig, String name, String value) {
        try {
            if (headersField == null || copyMethod == null || setMethod == null) {
                return;
            }
            Object headers = headersField.get(httpClientConfig);
            if (headers == null) {
                return;
            }
            Object copied = copyMethod.invoke(headers, Reflect.NO_ARGS);
            if (copied == null) {
                return;
            }
            Object newHeaders = setMethod.invoke(copied, name, value);
            if (newHeaders == null) {
                return;
            }
            headersField.set(httpClientConfig, newHeaders);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
        }
    }

    /**
     * Falls back to "/" when the method is unresolved or the call fails.
     */
    public String getClientInfosResourceUrl(Object client) {
        try {
            if (clientInfosResourceUrlMethod == null) {
                return "/";
            }
            return (String) clientInfosResourceUrlMethod.invoke(client, Reflect.NO_ARGS);
        } catch (Throwable e) {
            ProbeRegistry.handleThrowable(e);
            return "/";
        }
    }
}
