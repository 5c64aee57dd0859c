package com.torrenex.agent.base.callee.context.httpclient;

import com.torrenex.agent.base.interceptor.ErrorLogger;
import com.torrenex.agent.base.core.api.context.ReactorClientContext;
import com.torrenex.agent.base.util.reflect.MethodUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Reflective access to reactor-netty client configuration. It reads the URI, method and status,
 * and replaces the lifecycle callbacks and headers. Failures are logged and answered with a
 * default, never rethrown.
 */
public class ReactorClientLoaderContextImpl implements ReactorClientContext {

    public static final ReactorClientLoaderContextImpl INSTANCE = new ReactorClientLoaderContextImpl();
    private static final Method configurationMethod;
    private static final Field deferredConfField;
    private static final Field uriField;
    private static final Field uriStringField;
    private static final Field baseUrlField;
    private static final Field methodField;
    private static final Field headersField;
    private static final Field doOnResponseField;
    private static final Field doOnResponseErrorField;
    private static final Field doOnRequestErrorField;
    private static final Field doOnRequestField;
    private static final Field doOnDisconnectedField;
    private static final Method resourceUrlMethod;
    private static final Method statusMethod;
    private static final Method statusCodeMethod;
    private static final Method copyHeadersMethod;
    private static final Method setHeaderMethod;
    
    static {
        Method resolvedConfigurationMethod = null;
        Field resolvedDeferredConfField = null;
        Field resolvedUriField = null;
        Field resolvedUriStringField = null;
        Field resolvedBaseUrlField = null;
        Field resolvedMethodField = null;
        Field resolvedHeadersField = null;
        Field resolvedDoOnResponseField = null;
        Field resolvedDoOnResponseErrorField = null;
        Field resolvedDoOnRequestErrorField = null;
        Field resolvedDoOnRequestField = null;
        Field resolvedDoOnDisconnectedField = null;
        Method resolvedResourceUrlMethod = null;
        Method resolvedStatusMethod = null;
        Method resolvedStatusCodeMethod = null;
        Method resolvedCopyHeadersMethod = null;
        Method resolvedSetHeaderMethod = null;
        // All lookups share one try and run in this order. The first one that fails leaves itself
        // and every later handle null, while earlier ones stay set. For example, if
        // HttpClientConfig has no deferredConf field, configurationMethod is still usable, but the
        // URI, method, callback, status and header handles are all null.
        try {
            final Class<?> httpClientConnectClass = Class.forName("reactor.netty.http.client.HttpClientConnect");
            resolvedConfigurationMethod = MethodUtil.findDeclaredMethod(httpClientConnectClass, "configuration").value;
            final Class<?> configurationClass = Class.forName("reactor.netty.http.client.HttpClientConfig");
            resolvedDeferredConfField = MethodUtil.findDeclaredField(configurationClass, "deferredConf").value;
            resolvedUriField = MethodUtil.findDeclaredField(configurationClass, "uri").value;
            resolvedUriStringField = MethodUtil.findDeclaredField(configurationClass, "uriStr").value;
            resolvedBaseUrlField = MethodUtil.findDeclaredField(configurationClass, "baseUrl").value;
            resolvedMethodField = MethodUtil.findDeclaredField(configurationClass, "method").value;
            resolvedHeadersField = MethodUtil.findDeclaredField(configurationClass, "headers").value;
            resolvedDoOnResponseField = MethodUtil.findDeclaredField(configurationClass, "doOnResponse").value;
            resolvedDoOnResponseErrorField = MethodUtil.findDeclaredField(configurationClass, "doOnResponseError").value;
            resolvedDoOnRequestErrorField = MethodUtil.findDeclaredField(configurationClass, "doOnRequestError").value;
            resolvedDoOnRequestField = MethodUtil.findDeclaredField(configurationClass, "doOnRequest").value;
            // doOnDisconnected is looked up on ClientTransportConfig, not HttpClientConfig.
            resolvedDoOnDisconnectedField = MethodUtil.findDeclaredField(Class.forName("reactor.netty.transport.ClientTransportConfig"), "doOnDisconnected").value;
            resolvedResourceUrlMethod = MethodUtil.findDeclaredMethod(Class.forName("reactor.netty.http.client.HttpClientInfos"), "resourceUrl").value;
            resolvedStatusMethod = MethodUtil.findDeclaredMethod(Class.forName("reactor.netty.http.client.HttpClientResponse"), "status").value;
            resolvedStatusCodeMethod = MethodUtil.findDeclaredMethod(Class.forName("io.netty.handler.codec.http.HttpResponseStatus"), "code").value;
            final Class<?> httpAbstractHeadersClass = Class.forName("io.netty.handler.codec.http.HttpHeaders");
            resolvedCopyHeadersMethod = MethodUtil.findDeclaredMethod(httpAbstractHeadersClass, "copy").value;
            // The (String, Object) signature must match exactly, or the lookup fails and header
            // injection is disabled.
            resolvedSetHeaderMethod = MethodUtil.findDeclaredMethod(httpAbstractHeadersClass, "set", String.class, Object.class).value;
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
        }
        configurationMethod = resolvedConfigurationMethod;
        uriField = resolvedUriField;
        deferredConfField = resolvedDeferredConfField;
        uriStringField = resolvedUriStringField;
        baseUrlField = resolvedBaseUrlField;
        methodField = resolvedMethodField;
        headersField = resolvedHeadersField;
        doOnResponseField = resolvedDoOnResponseField;
        doOnResponseErrorField = resolvedDoOnResponseErrorField;
        doOnRequestErrorField = resolvedDoOnRequestErrorField;
        doOnRequestField = resolvedDoOnRequestField;
        doOnDisconnectedField = resolvedDoOnDisconnectedField;
        resourceUrlMethod = resolvedResourceUrlMethod;
        statusMethod = resolvedStatusMethod;
        statusCodeMethod = resolvedStatusCodeMethod;
        copyHeadersMethod = resolvedCopyHeadersMethod;
        setHeaderMethod = resolvedSetHeaderMethod;
    }
    
    @Nullable
    @Override
    public Object getConfiguration(final Object httpClientConnect) {
        try {
            if (ReactorClientLoaderContextImpl.configurationMethod == null) {
                return null;
            }
            return ReactorClientLoaderContextImpl.configurationMethod.invoke(httpClientConnect, MethodUtil.NO_ARGS);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return null;
        }
    }
    
    /**
     * A missing or unreadable field counts as "not deferred". True only when deferredConf holds a
     * non-null value.
     */
    @Override
    public boolean hasDeferredConfiguration(final Object configuration) {
        try {
            if (ReactorClientLoaderContextImpl.deferredConfField == null) {
                return false;
            }
            return ReactorClientLoaderContextImpl.deferredConfField.get(configuration) != null;
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return false;
        }
    }
    
    @Nullable
    @Override
    public URI getUri(final Object configuration) {
        try {
            if (ReactorClientLoaderContextImpl.uriField == null) {
                return null;
            }
            // A field of another type makes the cast throw ClassCastException. That is caught and
            // logged, and null is returned.
            return (URI)ReactorClientLoaderContextImpl.uriField.get(configuration);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return null;
        }
    }
    
    @Nullable
    @Override
    public String getUriString(final Object configuration) {
        try {
            if (ReactorClientLoaderContextImpl.uriStringField == null) {
                return null;
            }
            return (String)ReactorClientLoaderContextImpl.uriStringField.get(configuration);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return null;
        }
    }
    
    @Nullable
    @Override
    public String getBaseUrl(final Object configuration) {
        try {
            if (ReactorClientLoaderContextImpl.baseUrlField == null) {
                return null;
            }
            return (String)ReactorClientLoaderContextImpl.baseUrlField.get(configuration);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return null;
        }
    }
    
    /**
     * Falls back to "GET" when the field is missing, holds null or cannot be read. Otherwise the
     * result is the String.valueOf text of the stored value.
     */
    @Override
    public String getMethod(final Object configuration) {
        try {
            if (ReactorClientLoaderContextImpl.methodField == null) {
                return "GET";
            }
            final Object method = ReactorClientLoaderContextImpl.methodField.get(configuration);
            if (method == null) {
                return "GET";
            }
            return String.valueOf(method);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return "GET";
        }
    }
    
    @Nullable
    @Override
    public BiConsumer getDoOnResponse(final Object configuration) {
        try {
            if (ReactorClientLoaderContextImpl.doOnResponseField == null) {
                return null;
            }
            return (BiConsumer)ReactorClientLoaderContextImpl.doOnResponseField.get(configuration);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return null;
        }
    }
    
    /**
     * This replaces the stored callback outright. To keep existing behaviour, a caller must read
     * it with getDoOnResponse first and chain it. If the field is unresolved, nothing happens.
     */
    @Override
    public void setDoOnResponse(final Object configuration, final BiConsumer biConsumer) {
        try {
            if (ReactorClientLoaderContextImpl.doOnResponseField != null) {
                ReactorClientLoaderContextImpl.doOnResponseField.set(configuration, biConsumer);
            }
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
        }
    }
    
    @Nullable
    @Override
    public BiConsumer getDoOnResponseError(final Object configuration) {
        try {
            if (ReactorClientLoaderContextImpl.doOnResponseErrorField == null) {
                return null;
            }
            return (BiConsumer)ReactorClientLoaderContextImpl.doOnResponseErrorField.get(configuration);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return null;
        }
    }
    
    /**
     * Same replace-not-chain rule as setDoOnResponse.
     */
    @Override
    public void setDoOnResponseError(final Object configuration, final BiConsumer biConsumer) {
        try {
            if (ReactorClientLoaderContextImpl.doOnResponseErrorField != null) {
                ReactorClientLoaderContextImpl.doOnResponseErrorField.set(configuration, biConsumer);
            }
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
        }
    }
    
    @Nullable
    @Override
    public BiConsumer getDoOnRequestError(final Object configuration) {
        try {
            if (ReactorClientLoaderContextImpl.doOnRequestErrorField == null) {
                return null;
            }
            return (BiConsumer)ReactorClientLoaderContextImpl.doOnRequestErrorField.get(configuration);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return null;
        }
    }
    
    /**
     * Same replace-not-chain rule as setDoOnResponse.
     */
    @Override
    public void setDoOnRequestError(final Object configuration, final BiConsumer biConsumer) {
        try {
            if (ReactorClientLoaderContextImpl.doOnRequestErrorField != null) {
                ReactorClientLoaderContextImpl.doOnRequestErrorField.set(configuration, biConsumer);
            }
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
        }
    }
    
    @Nullable
    @Override
    public BiConsumer getDoOnRequest(final Object configuration) {
        try {
            if (ReactorClientLoaderContextImpl.doOnRequestField == null) {
                return null;
            }
            return (BiConsumer)ReactorClientLoaderContextImpl.doOnRequestField.get(configuration);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return null;
        }
    }
    
    /**
     * Same replace-not-chain rule as setDoOnResponse.
     */
    @Override
    public void setDoOnRequest(final Object configuration, final BiConsumer biConsumer) {
        try {
            if (ReactorClientLoaderContextImpl.doOnRequestField != null) {
                ReactorClientLoaderContextImpl.doOnRequestField.set(configuration, biConsumer);
            }
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
        }
    }
    
    @Nullable
    @Override
    public Consumer getDoOnDisconnected(final Object configuration) {
        try {
            if (ReactorClientLoaderContextImpl.doOnDisconnectedField == null) {
                return null;
            }
            return (Consumer)ReactorClientLoaderContextImpl.doOnDisconnectedField.get(configuration);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return null;
        }
    }
    
    /**
     * Same replace-not-chain rule, applied to the single-argument disconnect callback.
     */
    @Override
    public void setDoOnDisconnected(final Object configuration, final Consumer consumer) {
        try {
            if (ReactorClientLoaderContextImpl.doOnDisconnectedField != null) {
                ReactorClientLoaderContextImpl.doOnDisconnectedField.set(configuration, consumer);
            }
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
        }
    }
    
    /**
     * 0 stands for an unknown status. It is returned when either handle is missing, status()
     * returns null, or an invocation fails. The cast unboxes the Integer returned by code().
     */
    @Override
    public int getStatusCode(final Object httpClientResponse) {
        try {
            if (ReactorClientLoaderContextImpl.statusMethod == null || ReactorClientLoaderContextImpl.statusCodeMethod == null) {
                return 0;
            }
            final Object s = ReactorClientLoaderContextImpl.statusMethod.invoke(httpClientResponse, MethodUtil.NO_ARGS);
            if (s == null) {
                return 0;
            }
            return (int)ReactorClientLoaderContextImpl.statusCodeMethod.invoke(s, MethodUtil.NO_ARGS);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return 0;
        }
    }
    
    /**
     * The current headers are copied, the copy gets the value, and the copy is stored back, so the
     * original headers object is not modified. Nothing is stored if any handle is missing, the
     * field holds null, or copy or set returns null.
     */
    @Override
    public void addHeader(final Object configuration, final String name, final String value) {
        try {
            if (ReactorClientLoaderContextImpl.headersField == null || ReactorClientLoaderContextImpl.copyHeadersMethod == null || ReactorClientLoaderContextImpl.setHeaderMethod == null) {
                return;
            }
            final Object currentHeaders = ReactorClientLoaderContextImpl.headersField.get(configuration);
            if (currentHeaders == null) {
                return;
            }
            final Object copyHeaders = ReactorClientLoaderContextImpl.copyHeadersMethod.invoke(currentHeaders, MethodUtil.NO_ARGS);
            if (copyHeaders == null) {
                return;
            }
            // set replaces any existing value for this name rather than adding a second one.
            final Object newHeaders = ReactorClientLoaderContextImpl.setHeaderMethod.invoke(copyHeaders, name, value);
            if (newHeaders == null) {
                return;
            }
            ReactorClientLoaderContextImpl.headersField.set(configuration, newHeaders);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
        }
    }
    
    /**
     * "/" is the fallback only when the method is missing or throws. If resourceUrl itself returns
     * null, null is passed through.
     */
    @Override
    public String getResourceUrl(final Object httpClientInfos) {
        try {
            if (ReactorClientLoaderContextImpl.resourceUrlMethod == null) {
                return "/";
            }
            return (String)ReactorClientLoaderContextImpl.resourceUrlMethod.invoke(httpClientInfos, MethodUtil.NO_ARGS);
        }
        catch (final Throwable t) {
            ErrorLogger.log(t);
            return "/";
        }
    }
}
