/*
 * Connects the agent's gRPC tracing to io.grpc classes that are reached only by reflection. The
 * static initializer resolves proxy factories, Metadata and Status methods, a trace header key and
 * private fields of call objects. The instance methods use these to wrap listeners and streams,
 * write a trace id into outgoing metadata, read it back from incoming metadata, and build a call
 * name of the form authority/fullMethodName. A handle that fails to resolve stays null, and each
 * method checks the handles it needs. When one is missing, the method returns its input or null
 * instead of failing the call.
 */
package com.torrenex.agent.base.callee.context.rpc;

import com.torrenex.agent.base.grpc.GrpcCarrier;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GrpcContextImpl implements GrpcCarrier {

    public static final GrpcContextImpl INSTANCE = new GrpcContextImpl();

    private static final ProxyFactory serverStreamFactory;
    private static final ProxyFactory clientListenerFactory;

    private static final Constructor<?> metadataConstructor;
    private static final Method metadataMerge;
    private static final Method metadataPut;
    private static final Method metadataGet;

    private static final Method statusIsOk;
    private static final Method statusDescription;
    private static final Method statusCode;

    private static final Object traceKey;
    private static final Method methodFullName;
    private static final Field clientCallMethodField;

    private static final Field channelProviderField;
    private static final Class<?> channelProviderClass;
    private static final Field channelProviderOuterField;
    private static final Method channelAuthorityMethod;

    private static final Class<?> pendingCallClass;
    private static final Field pendingCallMethodField;
    private static final Field pendingCallOuterField;

    static {
        // Every handle starts as a local and is copied to its final field after the try, because a
        // static final field must be assigned exactly once. A failure partway through leaves every
        // later handle in this block null, while handles resolved earlier keep their values.
        ProxyFactory serverStreamFactory_ = null;
        ProxyFactory clientListenerFactory_ = null;
        Constructor<?> metadataConstructor_ = null;
        Method metadataMerge_ = null;
        Method metadataPut_ = null;
        Method metadataGet_ = null;
        Object traceKey_ = null;
        Method statusIsOk_ = null;
        Method statusDescription_ = null;
        Method statusCode_ = null;
        Method methodFullName_ = null;
        Field clientCallMethodField_ = null;
        Field channelProviderField_ = null;
        Class<?> channelProviderClass_ = null;
        Field channelProviderOuterField_ = null;
        Method channelAuthorityMethod_ = null;
        try {
            // Builds proxy factories for ClientCall.Listener and the internal ServerStream, which
            // attachHeader and attachPayload use to wrap objects.
            clientListenerFactory_ =ProxyGenerator.createFactory(Class.forName("io.grpc.ClientCall$Listener"), "com/torrenex/agent/base/callee/GrpcClientCallListener", true, ProxyGenerator.MethodAccess.NONE, ProxyGenerator.MethodAccess.NONE, ProxyGenerator.MethodAccess.FINAL, true);
            serverStreamFactory_ = ProxyGenerator.createFactory(Class.forName("io.grpc.internal.ServerStream"), "com/torrenex/agent/base/callee/GrpcServerStream", true, ProxyGenerator.MethodAccess.NONE, ProxyGenerator.MethodAccess.NONE, ProxyGenerator.MethodAccess.FINAL, true);
            Class<?> clientCallClass = Class.forName("io.grpc.internal.ClientCallImpl");
            clientCallMethodField_ = Reflect.findField(clientCallClass, "method").value;
            channelAuthorityMethod_ = Class.forName("io.grpc.Channel").getMethod("authority");

            // ClientCallImpl is probed for a clientStreamProvider field first and for a
            // clientTransportProvider field as the fallback. If both attempts fail, both errors
            // are reported but the outer block carries on. Any provider handle still null
            // afterwards makes getResponseTrace leave out the authority.
            try {
                channelProviderClass_ = Class.forName("io.grpc.internal.ManagedChannelImpl$ChannelStreamProvider");
                channelProviderField_ = Reflect.findField(clientCallClass, "clientStreamProvider").value;
                channelProviderOuterField_ = Reflect.findField(channelProviderClass_, "this$0").value;
            } catch (final Throwable e) {
                // fall back to the transport provider variant
                try {
                    channelProviderClass_ = Class.forName("io.grpc.internal.ManagedChannelImpl$ChannelTransportProvider");
                    channelProviderField_ = Reflect.findField(clientCallClass, "clientTransportProvider").value;
                    channelProviderOuterField_ = Reflect.findField(channelProviderClass_, "this$0").value;
                } catch (final Throwable e2) {
                    ProbeRegistry.handleThrowable(e2);
                    ProbeRegistry.handleThrowable(e);
                }
            }

            methodFullName_ = Class.forName("io.grpc.MethodDescriptor").getMethod("getFullMethodName");
            Class<?> metadataClass = Class.forName("io.grpc.Metadata");
            metadataConstructor_ = metadataClass.getConstructor();
            metadataMerge_ = metadataClass.getMethod("merge", metadataClass);
            Class<?> metadataKey = Class.forName("io.grpc.Metadata$Key");
            metadataPut_ = metadataClass.getMethod("put", metadataKey, Object.class);
            metadataGet_ = metadataClass.getMethod("get", metadataKey);
            // The trace key is a Metadata.Key built with Key.of and the ASCII string marshaller,
            // so values stored under it are strings. The same key object is used by attachTraceId
            // to write and by getRemoteTrace to read.
            Method keyOf = metadataKey.getMethod("of", String.class, Class.forName("io.grpc.Metadata$AsciiMarshaller"));
            Object asciiStringMarshaller = metadataClass.getField("ASCII_STRING_MARSHALLER").get(null);
            traceKey_ = keyOf.invoke(null, "x-ejt-grpc", asciiStringMarshaller);
            Class<?> statusClass = Class.forName("io.grpc.Status");
            statusIsOk_ = statusClass.getMethod("isOk");
            statusDescription_ = statusClass.getMethod("getDescription");
            statusCode_ = statusClass.getMethod("getCode");
        } catch (final Throwable t) {
            ProbeRegistry.handleThrowable(t);
        }
        serverStreamFactory = serverStreamFactory_;
        clientListenerFactory = clientListenerFactory_;
        metadataConstructor = metadataConstructor_;
        metadataMerge = metadataMerge_;
        metadataPut = metadataPut_;
        metadataGet = metadataGet_;
        traceKey = traceKey_;
        statusIsOk = statusIsOk_;
        statusDescription = statusDescription_;
        statusCode = statusCode_;
        methodFullName = methodFullName_;
        clientCallMethodField = clientCallMethodField_;
        channelProviderField = channelProviderField_;
        channelProviderClass = channelProviderClass_;
        channelProviderOuterField = channelProviderOuterField_;
        channelAuthorityMethod = channelAuthorityMethod_;

        // PendingCall handles are resolved in their own block, so their absence cannot null out
        // the handles above. Only getRequestTrace needs them. The object held in the this$1 field
        // is what getRequestTrace passes to Channel.authority().
        Class<?> pendingCallClass_ = null;
        Field pendingCallMethodField_ = null;
        Field pendingCallOuterField_ = null;
        try {
            pendingCallClass_ = Class.forName("io.grpc.internal.ManagedChannelImpl$RealChannel$PendingCall");
            pendingCallMethodField_ = Reflect.findField(pendingCallClass_, "method").value;
            pendingCallOuterField_ = Reflect.findField(pendingCallClass_, "this$1").value;
        } catch (final Throwable t) {
            ProbeRegistry.handleThrowable(t);
        }
        pendingCallClass = pendingCallClass_;
        pendingCallMethodField = pendingCallMethodField_;
        pendingCallOuterField = pendingCallOuterField_;
    }

    /**
     * Wraps a server stream in a generated proxy that also carries value. If the factory is
     * missing or create returns null, the original payload is returned unchanged.
     */
    @Override
    public Object attachPayload(final Object payload, final Object value) {
        if (serverStreamFactory != null) {
            FrameDataWrapper wrapper = serverStreamFactory.create(payload, value, null, 1);
            if (wrapper != null) {
                return wrapper;
            }
        }
        return payload;
    }

    /**
     * Same as attachPayload, but wraps a client call listener using the listener factory.
     */
    @Override
    public Object attachHeader(final Object payload, final Object value) {
        if (clientListenerFactory != null) {
            FrameDataWrapper wrapper = clientListenerFactory.create(payload, value, null, 1);
            if (wrapper != null) {
                return wrapper;
            }
        }
        return payload;
    }

    /**
     * Reads the trace header from a Metadata object and turns any non-null value into a String. A
     * missing header or a failed call gives null.
     */
    @Override
    public String getRemoteTrace(final Object value) {
        if (metadataGet != null && traceKey != null) {
            try {
                Object result = metadataGet.invoke(value, traceKey);
                if (result == null) {
                    return null;
                }
                return String.valueOf(result);
            } catch (final Throwable t) {
                t.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns a new Metadata instead of writing into the given one: it merges value in when value
     * is non-null, then puts traceId under the trace key. Example: headers holding a=1 yield a new
     * object holding a=1 plus the trace entry. If any handle is missing or a step throws, the
     * partly built object is dropped and value is returned as it came.
     */
    @Override
    public Object attachTraceId(final Object value, final String traceId) {
        if (metadataConstructor != null && metadataMerge != null && metadataPut != null && traceKey != null) {
            try {
                Object metaData = metadataConstructor.newInstance();
                if (value != null) {
                    metadataMerge.invoke(metaData, value);
                }
                metadataPut.invoke(metaData, traceKey, traceId);
                return metaData;
            } catch (final Throwable t) {
                ProbeRegistry.handleThrowable(t);
            }
        }
        return value;
    }

    /**
     * Acts only on PendingCall objects; anything else yields null. The name joins the channel
     * authority to the full method name, adding a slash only when the authority does not already
     * end in one. Authority host:443 with method pkg.Svc/Call gives host:443/pkg.Svc/Call, while
     * an empty or absent authority gives just pkg.Svc/Call.
     */
    @Override
    public String getRequestTrace(final Object obj) {
        if (obj != null && pendingCallClass != null && pendingCallMethodField != null && methodFullName != null) {
            if (pendingCallClass.isInstance(obj)) {
                try {
                    Object methodDescriptor = pendingCallMethodField.get(obj);
                    if (methodDescriptor == null) {
                        return null;
                    }
                    String methodName = (String) methodFullName.invoke(methodDescriptor);
                    String channelAuthority = null;
                    if (pendingCallOuterField != null && channelAuthorityMethod != null) {
                        Object channelRef = pendingCallOuterField.get(obj);
                        if (channelRef != null) {
                            channelAuthority = (String) channelAuthorityMethod.invoke(channelRef);
                        }
                    }
                    if (channelAuthority == null || channelAuthority.isEmpty()) {
                        return methodName;
                    }
                    if (channelAuthority.endsWith("/")) {
                        return channelAuthority + methodName;
                    }
                    return channelAuthority + "/" + methodName;
                } catch (final Throwable t) {
                    ProbeRegistry.handleThrowable(t);
                }
            }
        }
        return null;
    }

    /**
     * Reads the method field of obj without first checking its type; a wrong type throws inside
     * the try, is reported, and gives null. The authority is taken only when the provider's class
     * is exactly channelProviderClass, not a subclass, because only that class's outer field was
     * resolved. The name is joined with the same slash rule as getRequestTrace.
     */
    @Override
    public String getResponseTrace(final Object obj) {
        if (obj != null && clientCallMethodField != null && methodFullName != null) {
            try {
                Object methodDescriptor = clientCallMethodField.get(obj);
                if (methodDescriptor == null) {
                    return null;
                }
                String methodName = (String) methodFullName.invoke(methodDescriptor);
                String channelAuthority = null;
                if (channelProviderField != null && channelProviderClass != null && channelProviderOuterField != null && channelAuthorityMethod != null) {
                    Object channelProvider = channelProviderField.get(obj);
                    if (channelProvider != null) {
                        if (channelProvider.getClass() == channelProviderClass) {
                            Object channelRef = channelProviderOuterField.get(channelProvider);
                            if (channelRef != null) {
                                channelAuthority = (String) channelAuthorityMethod.invoke(channelRef);
                            }
                        }
                    }
                }
                if (channelAuthority == null || channelAuthority.isEmpty()) {
                    return methodName;
                }
                if (channelAuthority.endsWith("/")) {
                    return channelAuthority + methodName;
                }
                return channelAuthority + "/" + methodName;
            } catch (final Throwable t) {
                ProbeRegistry.handleThrowable(t);
            }
        }
        return null;
    }

    /**
     * Returns null for an OK status, otherwise text built from the code and the description. Code
     * NOT_FOUND with description "no row" gives "NOT_FOUND: no row", NOT_FOUND with no description
     * gives "NOT_FOUND", and both null gives "UNKNOWN". isOk is compared with Boolean.TRUE, so a
     * null result counts as not OK.
     */
    @Override
    public String getErrorDescription(final Object obj) {
        if (statusIsOk != null && statusDescription != null && statusCode != null) {
            try {
                if (Boolean.TRUE.equals(statusIsOk.invoke(obj))) {
                    return null;
                }
                Object codeObj = statusCode.invoke(obj);
                Object descrObj = statusDescription.invoke(obj);
                if (codeObj == null && descrObj == null) {
                    return "UNKNOWN";
                }
                if (descrObj == null) {
                    return String.valueOf(codeObj);
                }
                if (codeObj == null) {
                    return String.valueOf(descrObj);
                }
                return (codeObj + ": " + descrObj);
            } catch (final Throwable t) {
                ProbeRegistry.handleThrowable(t);
            }
        }
        return null;
    }

}
