/*
 * Hooks into Netty's HTTP/2 codec by reflection. It reads the request path, method, status and
 * headers from Http2Headers, and replaces the listener of a DefaultHttp2ConnectionDecoder with a
 * generated FrameDataWrapper proxy around the original listener. On server connections the proxy
 * is built with a fresh connection property key, and update and getWrapperField use the wrapper's
 * data as the key for a value on each Http2Stream. putField publishes the proxy in a channel
 * attribute so that findWrapper can find it, and loadValue keeps an installed proxy in front when
 * the listener is replaced. All handles come from one static try, so a failure leaves the later
 * handles null and methods fall back to null or GET.
 */
package com.torrenex.agent.base.callee.context.netty;

import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.context.web.ClassResolver;
import com.torrenex.agent.base.field.lookup.LookupSupplier.LookupFactory;
import com.torrenex.agent.base.field.lookup.ValueLookup;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator;
import com.torrenex.agent.base.probe.ContextValue;
import com.torrenex.agent.base.util.reflect.Reflect;
import com.torrenex.agent.base.callback.ValueDescriber;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class NettyHttp2LoaderContextImpl implements ValueLookup {

	/**
	 * Attribute name of the per-channel reference that putField writes and findWrapper reads.
	 */
	private static final String frameListenerAttrName = "__ejt_jprofiler_frame_listener";
	public static final NettyHttp2LoaderContextImpl INSTANCE = new NettyHttp2LoaderContextImpl();
	@Nullable
	private static final ProxyFactory serverWrapperClass;
	private static final ProxyFactory clientWrapperClass;
	private static final Field listenerField;
	private static final Method connectionMethod;
	private static final Method newKeyMethod;
	private static final Method isServerMethod;
	private static final Method streamMethod;
	private static final Method getPropertyMethod;
	private static final Method setPropertyMethod;
	private static final Object frameListenerAttrKey;
	private static final Object idAttrKey;
	private static final Method attrMethod;
	private static final Method pathMethod;
	private static final Method methodHeaderMethod;
	private static final Method statusHeaderMethod;
	private static final Method headerGetMethod;
	private static final Constructor<?> asciiStringConstructor;

	static {
		ProxyFactory serverFactory = null;
		ProxyFactory clientFactory = null;
		Field listener = null;
		Method connection = null;
		Method newKey = null;
		Method isServer = null;
		Method stream = null;
		Method getProperty = null;
		Method setProperty = null;
		Method attr = null;
		Object frameListenerKey = null;
		Object idKey = null;
		Method path = null;
		Method method = null;
		Method status = null;
		Method headerGet = null;
		Constructor<?> asciiString = null;
		// A single try covers all lookups: an exception leaves every later handle null, while
		// earlier handles keep their values.
		try {
			Class<?> decoderClass = Class.forName("io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder");
			listener = Reflect.makeAccessible(decoderClass.getDeclaredField("listener"));
			connection = decoderClass.getMethod("connection");
			Class<?> type = Class.forName("io.netty.handler.codec.http2.Http2Connection");
			newKey = type.getMethod("newKey");
			isServer = type.getMethod("isServer");
			stream = type.getMethod("stream", Integer.TYPE);
			Class<?> propertyKeyClass = Class.forName("io.netty.handler.codec.http2.Http2Connection$PropertyKey");
			type = Class.forName("io.netty.handler.codec.http2.Http2Stream");
			getProperty = type.getMethod("getProperty", propertyKeyClass);
			setProperty = type.getMethod("setProperty", propertyKeyClass, Object.class);
			Class<?> attributeKeyClass = Class.forName("io.netty.util.AttributeKey");
			frameListenerKey = NettyHelper.newAttributeKey(attributeKeyClass, frameListenerAttrName);
			idKey = NettyHelper.newAttributeKey(attributeKeyClass, "__ejt_jprofiler_id");

			type = Class.forName("io.netty.handler.codec.http2.Http2Headers");
			path = type.getMethod("path");
			method = type.getMethod("method");
			status = type.getMethod("status");
			headerGet = type.getMethod("get", Object.class);

			type = Class.forName("io.netty.util.AttributeMap");
			attr = Reflect.findMethodHierarchy(type, "attr", attributeKeyClass).value;
			if (attr == null) {
				throw new RuntimeException("attr method not found");
			}

			type = Class.forName("io.netty.handler.codec.http2.Http2FrameListener");
			// Proxies are generated only when Http2FrameListener is an interface; otherwise both
			// factories stay null and store does nothing.
			if (type.isInterface()) {
				serverFactory = ProxyGenerator.createFactory(type, "com/torrenex/agent/base/callee/NettyHttp2FrameListener", true,
						ProxyGenerator.MethodAccess.FINAL, ProxyGenerator.MethodAccess.MUTABLE, ProxyGenerator.MethodAccess.FINAL, false);
				clientFactory = ProxyGenerator.createFactory(type, "com/torrenex/agent/base/callee/NettyHttp2FrameListenerClient", true,
						ProxyGenerator.MethodAccess.FINAL, ProxyGenerator.MethodAccess.NONE, ProxyGenerator.MethodAccess.NONE, false);
			}

			Class<?> asciiStringClass = Class.forName("io.netty.util.AsciiString");
			// A missing AsciiString only disables the gRPC key conversion in format and
			// formatSafe.
			asciiString = asciiStringClass.getConstructor(CharSequence.class);
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);

		}
		listenerField = listener;
		connectionMethod = connection;
		newKeyMethod = newKey;
		isServerMethod = isServer;
		streamMethod = stream;
		getPropertyMethod = getProperty;
		setPropertyMethod = setProperty;
		frameListenerAttrKey = frameListenerKey;
		idAttrKey = idKey;
		attrMethod = attr;
		pathMethod = path;
		methodHeaderMethod = method;
		statusHeaderMethod = status;
		headerGetMethod = headerGet;
		clientWrapperClass = clientFactory;
		serverWrapperClass = serverFactory;
		asciiStringConstructor = asciiString;
	}

	@Override
	public ContextValue create(LookupFactory factory, Object frameListenerWrapper, Object aChannel, String
			aLookupName) {
		// The frame listener wrapper serves as the lookup's info object; aChannel is not used.
		return factory.createValue(this, frameListenerWrapper, aLookupName);
	}

	@Override
	public Object resolveKey(Object aInfo) {
		return aInfo;
	}

	@Override
	@Nullable
	public ValueDescriber[] describeAll(String[] headerNames) {
		// the describers are cached for the last array instance passed in
		synchronized (NettyHttp2LoaderContextImpl.class) {
			// The cache is keyed on array identity, as in the HTTP/1 context: the same array
			// returns cached describers, and a different array re-resolves them.
			if (cachedKeys != headerNames) {
				ValueDescriber[] factories = ClassResolver.resolve(headerNames, NettyHttp2LoaderContextImpl.class.getClassLoader());
				cachedKeys = headerNames;
				cachedMatchers = factories;
				return factories;
			}
			return cachedMatchers;
		}
	}

	@Override
	@Nullable
	public CharSequence toCharSequence(Object o) {
		try {
			if (pathMethod == null) {
				return null;
			}
			// Returns the :path pseudo-header of the request headers.
			return (CharSequence) pathMethod.invoke(o, Reflect.NO_ARGS);
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
			return null;
		}
	}

	@Override
	public String describeKey(Object o) {
		try {
			if (methodHeaderMethod == null) {
				return "GET";
			}
			Object method = methodHeaderMethod.invoke(o, Reflect.NO_ARGS);
			if (method == null) {
				return "GET";
			}
			return method.toString();
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
			return "GET";
		}
	}

	@Override
	@Nullable
	public String formatSafe(Object aHeaders, Object[] aParams) {
		// Unlike getHeader, this path never writes into the caller's array. The converted argument
		// goes into an array of its own, built for each call.
		if (isGrpcHeaders(aHeaders)) {
			// Only element 0, the header name, is converted; any further elements are left out of
			// this new array.
			aParams = new Object[] {toAsciiString(aParams[0])};
		}
		return invokeHeaderGet(aHeaders, aParams);
	}

	@Override
	@Nullable
	public String format(Object aHeaders, Object[] aParams) {
		if (isGrpcHeaders(aHeaders)) {
			// Overwrites the caller's header name in place, so the caller's array holds the
			// converted key afterwards.
			aParams[0] = toAsciiString(aParams[0]);
		}
		return invokeHeaderGet(aHeaders, aParams);
	}

	private Object toAsciiString(Object key) {
		// Non-String keys and failed constructions pass through unchanged, so the header lookup
		// still runs with the original key.
		if (key instanceof String) {
			try {
				return asciiStringConstructor.newInstance(key);
			} catch (Exception e) {
				ProbeRegistry.handleThrowable(e);
			}
		}
		return key;
	}

	// gRPC header implementations are queried with AsciiString keys
	private boolean isGrpcHeaders(Object aHeaders) {
		// Matches by class name substring, so no gRPC class has to be loaded; always false when
		// AsciiString was not found.
		return asciiStringConstructor != null && aHeaders != null && aHeaders.getClass().getName().contains("GrpcHttp2HeadersUtils");
	}

	@Nullable
	private static String invokeHeaderGet(Object aHeaders, Object[] aParams) {
		try {
			if (headerGetMethod == null) {
				return null;
			}
			// Http2Headers.get returns a CharSequence, which is converted with toString; a missing
			// header gives null.
			CharSequence value = (CharSequence) headerGetMethod.invoke(aHeaders, aParams);
			if (value == null) {
				return null;
			}
			return value.toString();
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
			return null;
		}
	}

	@Override
	@Nullable
	public CharSequence displayText(Object o) {
		try {
			if (statusHeaderMethod == null) {
				return null;
			}
			// Returns the :status pseudo-header of a response, such as 200, as a CharSequence.
			return (CharSequence) statusHeaderMethod.invoke(o, Reflect.NO_ARGS);
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
			return null;
		}
	}

	@Override
	@Nullable
	public Object getFieldAt(FrameDataWrapper aWrapper, int aStreamId) {
		try {
			if (streamMethod == null) {
				return null;
			}
			// The wrapper's payload must be the Http2Connection, because stream(int) is invoked on
			// it; the stream id is boxed for invoke.
			return streamMethod.invoke(aWrapper.__ejt_getPayload(), aStreamId);
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
			return null;
		}
	}

	@Override
	@Nullable
	public AtomicReference getReference(Object aChannel) {
		return getAttribute(aChannel, idAttrKey);
	}

	@Nullable
	private AtomicReference getFrameListenerReference(Object aInfo) {
		return getAttribute(aInfo, frameListenerAttrKey);
	}

	@Nullable
	private AtomicReference getAttribute(Object aInfo, Object attrKey) {
		try {
			if (attrMethod == null) {
				return null;
			}
			// aInfo must be an AttributeMap; the attribute object is cast to AtomicReference.
			return (AtomicReference) attrMethod.invoke(aInfo, attrKey);
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
			return null;
		}
	}

	@Override
	public Object loadValue(Object aInfo, Object dataWrapper) {
		try {
			// aInfo is the decoder. When its listener is already a FrameDataWrapper and a plain
			// listener is being installed, the new listener becomes the wrapper's delegate and the
			// wrapper is returned in its place, so the proxy stays in front. If a wrapper is
			// passed in, or the decoder holds none, the value is returned unchanged.
			if (aInfo != null && listenerField != null && !(dataWrapper instanceof FrameDataWrapper)) {
				// swap
				Object swap = listenerField.get(aInfo);
				if (swap instanceof FrameDataWrapper) {
					((FrameDataWrapper) swap).__ejt_setDelegate(dataWrapper);
					dataWrapper = swap;
				}
			}
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
		}

		return dataWrapper;
	}

	@Override
	public void store(Object aInfo, Object aChannel, Object listener, boolean mustWrap) {
		if (serverWrapperClass != null) {
			try {
				// aChannel must be the decoder here: its connection decides between server and
				// client mode, and its listener field receives the proxy.
				Object connection = connectionMethod.invoke(aChannel, Reflect.NO_ARGS);
				FrameDataWrapper wrapper;
				// A null result from isServer counts as client mode.
				if (Boolean.TRUE.equals(isServerMethod.invoke(connection, Reflect.NO_ARGS))) { // isServer
					Object newKey = newKeyMethod.invoke(connection, Reflect.NO_ARGS);
					// Each server wrapper is given its own property key from the connection,
					// together with the listener and the connection.
					wrapper = serverWrapperClass.create(listener, connection, newKey, 0);

					// Only server wrappers are published through putField, and only when mustWrap
					// is set; client wrappers are reachable only through the decoder's listener
					// field.
					if (mustWrap) {
						putField(aInfo, wrapper);
					}
				} else {
					wrapper = clientWrapperClass.create(listener, connection, null, 0);
				}
				listenerField.set(aChannel, wrapper);
			} catch (Throwable ex) {
				ProbeRegistry.handleThrowable(ex);
			}
		}
	}

	@Override
	public void putField(Object aInfo, FrameDataWrapper aListenerWrapper) {
		// Marks the wrapper before storing it; the wrapper is still marked when the attribute
		// cannot be read and nothing is stored.
		aListenerWrapper.__ejt_setData2(Boolean.TRUE);
		AtomicReference ref = getFrameListenerReference(aInfo);
		if (ref != null) {
			ref.set(aListenerWrapper);
		}
	}

	@Override
	@Nullable
	public FrameDataWrapper findWrapper(Object aInfo) {
		AtomicReference ref = getFrameListenerReference(aInfo);
		if (ref != null) {
			// Null when no wrapper was published for this channel.
			return (FrameDataWrapper) ref.get();
		} else {
			return null;
		}
	}

	@Override
	public void update(FrameDataWrapper aWrapper, Object aStream, Object aValue) {
		try {
			if (setPropertyMethod != null) {
				// The wrapper's data is the property key, so the value is kept per stream and per
				// wrapper.
				setPropertyMethod.invoke(aStream, aWrapper.__ejt_getData(), aValue);
			}
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
		}
	}

	@Override
	@Nullable
	public Object getWrapperField(FrameDataWrapper aWrapper, Object aStream) {
		try {
			if (getPropertyMethod == null) {
				return null;
			}
			// Reads back what update stored under the same key; null when nothing was stored.
			return getPropertyMethod.invoke(aStream, aWrapper.__ejt_getData());
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
			return null;
		}
	}

	/**
	 * Guarded by the class monitor in describeAll; the two fields always change together.
	 */
	private static String[] cachedKeys;
	private static ValueDescriber[] cachedMatchers;
}
