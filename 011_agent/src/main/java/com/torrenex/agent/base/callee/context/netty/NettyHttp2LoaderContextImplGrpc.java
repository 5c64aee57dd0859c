/*
 * Gives the gRPC-shaded Netty HTTP/2 classes the ValueLookup interface, using reflection handles
 * that the static initializer resolves once. Any handle whose lookup did not finish before a
 * failure stays null, and each accessor then returns null, returns "GET" or does nothing. store
 * wraps the decoder's frame listener in a generated proxy and writes that proxy back into the
 * decoder's listener field; the server or client variant is chosen by the connection's isServer.
 * loadValue later sets a newly supplied listener as that proxy's delegate. Per-stream values live
 * as Http2Stream properties, while the proxy and an id reference live in attributes fetched
 * through AttributeMap.attr.
 */
package com.torrenex.agent.base.callee.context.netty;

import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.probe.ContextValue;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator;
import com.torrenex.agent.base.probe2.context.web.ClassResolver;
import com.torrenex.agent.base.field.lookup.ValueLookup;
import com.torrenex.agent.base.field.lookup.LookupSupplier.LookupFactory;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public class NettyHttp2LoaderContextImplGrpc implements ValueLookup {
	private static final String frameListenerAttrName = "__ejt_jprofiler_frame_listener";
	
	public static final NettyHttp2LoaderContextImplGrpc INSTANCE = new NettyHttp2LoaderContextImplGrpc();
	
	/**
	 * Null when the shaded Http2FrameListener is not an interface or any earlier lookup threw.
	 * store treats null as its signal to do nothing, and clientListenerFactory is null in exactly
	 * the same cases.
	 */
	@Nullable private static final ProxyFactory serverListenerFactory;
	private static final ProxyFactory clientListenerFactory;
	private static final Field listenerField;
	private static final Method connectionMethod;
	private static final Method newKeyMethod;
	private static final Method isServerMethod;
	private static final Method streamMethod;
	private static final Method getPropertyMethod;
	private static final Method setPropertyMethod;
	/**
	 * Attribute keys built once through NettyHelper: frameListenerKey holds the listener proxy
	 * recorded by putField, and frameIdKey backs the reference returned by getReference.
	 */
	private static final Object frameListenerKey;
	private static final Object frameIdKey;
	private static final Method attrMethod;
	private static final Method pathMethod;
	private static final Method methodMethod;
	private static final Method statusMethod;
	private static final Method getHeaderMethod;
	private static final Constructor<?> asciiStringConstructor;
	
	static {
		// Handles are collected in locals so that each final static field is assigned exactly once
		// after the try, whether the try finishes or fails partway.
		ProxyFactory tmpSf = null;
		ProxyFactory tmpCf = null;
		
		Field tmpListenerField = null;
		Method tmpConnectionMethod = null;
		Method tmpNewKeyMethod = null;
		Method tmpIsServerMethod = null;
		Method tmpStreamMethod = null;
		Method tmpGetPropertyMethod = null;
		Method tmpSetPropertyMethod = null;
		Object tmpFrameListenerKey = null;
		Object tmpFrameIdKey = null;
		Method frameIdGetMethod = null;
		Method tmpPathMethod = null;
		Method tmpMethodMethod = null;
		Method tmpStatusMethod = null;
		Method tmpGetHeaderMethod = null;
		Constructor<?> tmpAsciiStringConstr = null;
		
		// Lookups run in order inside one try, so a failure leaves that handle and every later one
		// null, while handles found earlier keep their values.
		try {
			Class<?> tmpDecoderClass = Class.forName("io.grpc.netty.shaded.io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder");
			tmpListenerField = Reflect.makeAccessible(tmpDecoderClass.getDeclaredField("listener"));
			tmpConnectionMethod = tmpDecoderClass.getMethod("connection");
			Class<?> tmpConnectionClass = Class.forName("io.grpc.netty.shaded.io.netty.handler.codec.http2.Http2Connection");
			tmpNewKeyMethod = tmpConnectionClass.getMethod("newKey");
			tmpIsServerMethod = tmpConnectionClass.getMethod("isServer");
			tmpStreamMethod = tmpConnectionClass.getMethod("stream", Integer.TYPE);
			Class<?> tmpPropKeyClass = Class.forName("io.grpc.netty.shaded.io.netty.handler.codec.http2.Http2Connection$PropertyKey");
			Class<?> tmpStreamClass = Class.forName("io.grpc.netty.shaded.io.netty.handler.codec.http2.Http2Stream");
			tmpGetPropertyMethod = tmpStreamClass.getMethod("getProperty", tmpPropKeyClass);
			tmpSetPropertyMethod = tmpStreamClass.getMethod("setProperty", tmpPropKeyClass, Object.class);
			Class<?> attrKeyClass = Class.forName("io.grpc.netty.shaded.io.netty.util.AttributeKey");
			tmpFrameListenerKey = NettyHelper.newAttributeKey(attrKeyClass, frameListenerAttrName);
			tmpFrameIdKey = NettyHelper.newAttributeKey(attrKeyClass, "__ejt_jprofiler_id");
			Class<?> headersClass = Class.forName("io.grpc.netty.shaded.io.netty.handler.codec.http2.Http2Headers");
			tmpPathMethod = headersClass.getMethod("path");
			tmpMethodMethod = headersClass.getMethod("method");
			tmpStatusMethod = headersClass.getMethod("status");
			tmpGetHeaderMethod = headersClass.getMethod("get", Object.class);
			Class<?> attributeMapClass = Class.forName("io.grpc.netty.shaded.io.netty.util.AttributeMap");
			// findMethod reports absence as a null value rather than an exception, so absence is
			// turned into an exception here to stop the remaining lookups.
			frameIdGetMethod = Reflect.findMethod(attributeMapClass, "attr", attrKeyClass).value;
			if (frameIdGetMethod == null) {
				throw new RuntimeException("attr method not found");
			}
			Class<?> listenerClass = Class.forName("io.grpc.netty.shaded.io.netty.handler.codec.http2.Http2FrameListener");
			// Proxies are generated only for an interface. The server variant gets a MUTABLE
			// second access slot, while the client variant has NONE in both later slots.
			if (listenerClass.isInterface()) {
				tmpSf = ProxyGenerator.createFactory(
						listenerClass,
						"com/torrenex/agent/base/callee/NettyHttp2FrameListenerGrpc", true, 
						ProxyGenerator.MethodAccess.FINAL,
						ProxyGenerator.MethodAccess.MUTABLE,
						ProxyGenerator.MethodAccess.FINAL,
						false);
				tmpCf = ProxyGenerator.createFactory(
						listenerClass,
						"com/torrenex/agent/base/callee/NettyHttp2FrameListenerClientGrpc", true, 
						ProxyGenerator.MethodAccess.FINAL,
						ProxyGenerator.MethodAccess.NONE,
						ProxyGenerator.MethodAccess.NONE,
						false);
			}
			// This constructor wraps String header names as AsciiString before they are looked up
			// in gRPC's own headers class; if it is null, that conversion is disabled.
			tmpAsciiStringConstr = Class.forName("io.grpc.netty.shaded.io.netty.util.AsciiString").getConstructor(CharSequence.class);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
		listenerField = tmpListenerField;
		connectionMethod = tmpConnectionMethod;
		newKeyMethod = tmpNewKeyMethod;
		isServerMethod = tmpIsServerMethod;
		streamMethod = tmpStreamMethod;
		getPropertyMethod = tmpGetPropertyMethod;
		setPropertyMethod = tmpSetPropertyMethod;
		frameListenerKey = tmpFrameListenerKey;
		frameIdKey = tmpFrameIdKey;
		attrMethod = frameIdGetMethod;
		pathMethod = tmpPathMethod;
		methodMethod = tmpMethodMethod;
		statusMethod = tmpStatusMethod;
		getHeaderMethod = tmpGetHeaderMethod;
		clientListenerFactory = tmpCf;
		serverListenerFactory = tmpSf;
		asciiStringConstructor = tmpAsciiStringConstr;
	}

	@Override
	public void update(FrameDataWrapper connection, Object stream, Object value) {
		try {
			if (setPropertyMethod != null) {
				setPropertyMethod.invoke(stream, connection.__ejt_getData(), value);
			}
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
	}

	@Nullable
	@Override
	public Object getWrapperField(FrameDataWrapper connection, Object stream) {
		try {
			if (getPropertyMethod == null) {
				return null;
			}
			return getPropertyMethod.invoke(stream, connection.__ejt_getData());
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	@Nullable
	@Override
	public CharSequence toCharSequence(Object headers) {
		try {
			if (pathMethod == null) {
				return null;
			}
			return (CharSequence) pathMethod.invoke(headers, Reflect.NO_ARGS);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}
	
	@Override
	public String describeKey(Object headers) {
		try {
			if (methodMethod == null) {
				return "GET";
			}
			Object o = methodMethod.invoke(headers, Reflect.NO_ARGS);
			if (o == null) {
				return "GET";
			}
			return o.toString();
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return "GET";
		}
	}

	@Nullable
	@Override
	public String formatSafe(Object headers, Object[] args) {
		if (isGrpcHeaders(headers)) {
			// a converted argument array is built for each call
			args = new Object[] {convertHeaderValue(args[0])};
		}
		return getHeaderString(headers, args);
	}
	
	@Nullable
	@Override
	public String format(Object headers, Object[] args) {
		if (isGrpcHeaders(headers)) {
			args[0] = convertHeaderValue(args[0]);
		}
		return getHeaderString(headers, args);
	}

	private Object convertHeaderValue(Object o) {
		// Only Strings are wrapped. Any other CharSequence passes through unchanged, and if
		// construction fails the original String is returned.
		if (o instanceof String) {
			try {
				return asciiStringConstructor.newInstance(o);
			} catch (Exception e) {
				ProbeRegistry.handleThrowable(e);
			}
		}
		return o;
	}

	private boolean isGrpcHeaders(Object headers) {
		// Matches by substring of the runtime class name, so any class whose name contains
		// GrpcHttp2HeadersUtils, including nested classes, qualifies.
		return asciiStringConstructor != null && headers != null && headers.getClass().getName().contains("GrpcHttp2HeadersUtils");
	}

	@Nullable
	private static String getHeaderString(Object headers, Object[] args) {
		try {
			if (getHeaderMethod == null) {
				return null;
			}
			CharSequence cs = (CharSequence) getHeaderMethod.invoke(headers, args);
			if (cs == null) {
				return null;
			}
			return cs.toString();
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	@Nullable
	@Override
	public CharSequence displayText(Object headers) {
		try {
			if (statusMethod == null) {
				return null;
			}
			return (CharSequence) statusMethod.invoke(headers, Reflect.NO_ARGS);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}
	
	@Nullable
	@Override
	public Object getFieldAt(FrameDataWrapper connection, int id) {
		try {
			if (streamMethod == null) {
				return null;
			}
			return streamMethod.invoke(connection.__ejt_getPayload(), id);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	@Nullable
	@Override
	public AtomicReference getReference(Object stream) {
		return getAttribute(stream, frameIdKey);
	}
	
	@Nullable
	private AtomicReference getFrameListenerRef(Object stream) {
		return getAttribute(stream, frameListenerKey);
	}
	
	@Nullable
	private AtomicReference getAttribute(Object stream, Object key) {
		try {
			if (attrMethod == null) {
				return null;
			}
			return (AtomicReference) attrMethod.invoke(stream, key);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	@Override
	public Object loadValue(Object decoder, Object listener) {
		try {
			if (decoder != null && listenerField != null && !(listener instanceof FrameDataWrapper)) {
				Object existingListener = listenerField.get(decoder);
				if (existingListener instanceof FrameDataWrapper) {
					((FrameDataWrapper)existingListener).__ejt_setDelegate(listener);
					listener = existingListener;
				}
			}
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
		return listener;
	}

	@Override
	public void store(Object frame, Object enrichedDecoder, Object listener, boolean server) {
		if (serverListenerFactory == null) {
			return;
		}
		try {
			Object connection = connectionMethod.invoke(enrichedDecoder, Reflect.NO_ARGS);
			FrameDataWrapper tmp;
			// Boolean.TRUE.equals treats a null or non-Boolean result as a client connection.
			if (Boolean.TRUE.equals(isServerMethod.invoke(connection, Reflect.NO_ARGS))) {
				Object key = newKeyMethod.invoke(connection, Reflect.NO_ARGS);
				tmp = serverListenerFactory.create(listener, connection, key, 0);
				// The proxy is recorded on frame through putField only when the caller also passes
				// server=true.
				if (server) {
					putField(frame, tmp);
				}
			} else {
				tmp = clientListenerFactory.create(listener, connection, null, 0);
			}
			listenerField.set(enrichedDecoder, tmp);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
	}

	@Override
	public void putField(Object headers, FrameDataWrapper listener) {
		// The wrapper is flagged with TRUE before the attribute is fetched, so the flag is set
		// even when no reference can be obtained.
		listener.__ejt_setData2(Boolean.TRUE);
		AtomicReference ref = getFrameListenerRef(headers);
		if (ref != null) {
			ref.set(listener);
		}
	}

	@Nullable
	@Override
	public FrameDataWrapper findWrapper(Object stream) {
		AtomicReference ref = getFrameListenerRef(stream);
		if (ref != null) {
			return (FrameDataWrapper) ref.get();
		}
		return null;
	}

	@Override
	public ContextValue create(LookupFactory lookupFactory, Object frame, Object stream, String pathName) {
		return lookupFactory.createValue(this, frame, pathName);
	}

	@Override
	public Object resolveKey(Object outerListener) {
		return outerListener;
	}

	@Nullable
	@Override
	public ValueDescriber[] describeAll(String[] inputClassNames) {
		ValueDescriber[] result;
		synchronized (NettyHttp2LoaderContextImplGrpc.class) {
			if (cachedInputNames != inputClassNames) {
				result = ClassResolver.resolve(inputClassNames, NettyHttp2LoaderContextImplGrpc.class.getClassLoader());
				cachedInputNames = inputClassNames;
				cachedClassRefs = result;
			} else {
				result = cachedClassRefs;
			}
		}
		return result;
	}
	
	private static String[] cachedInputNames;
	private static ValueDescriber[] cachedClassRefs;
}
