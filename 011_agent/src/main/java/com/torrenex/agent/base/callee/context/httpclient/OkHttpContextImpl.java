/*
 * Finds OkHttp types and members by reflection once, when the class loads, and keeps each in a
 * static that stays null when it cannot be found. Because of this the methods work against
 * whichever OkHttp build is present: a missing handle makes a method return null, return its
 * argument or do nothing. recordStart wraps an object in a generated EventListener proxy, and
 * recordEnd has Pre44 put that proxy in place of the listener held by a RealCall or its
 * Transmitter. The other methods read the request url and method and the response code, and attach
 * the codec's trace id as a header.
 */
package com.torrenex.agent.base.callee.context.httpclient;

import com.torrenex.agent.base.apache5.intercept.HttpRecorder;
import com.torrenex.agent.base.apache5.intercept.OkHttp3Bridge;
import com.torrenex.agent.base.probe2.AbbrevCodec;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class OkHttpContextImpl implements OkHttp3Bridge {

	public static final OkHttpContextImpl INSTANCE = new OkHttpContextImpl();

	/**
	 * Null when okhttp3.EventListener cannot be loaded or is not public; both listener paths check
	 * it or the factory built from it.
	 */
	private static final Class eventListenerClass;

	private static final Method urlMethod;

	private static final Method methodMethod;

	private static final Method codeMethod;

	private static final Method newBuilderMethod;

	private static final Method addHeaderMethod;

	private static final Constructor<?> headerConstructor;

	private static final Method buildMethod;

	static {
		Class eventListenerClassTmp = null;
		try {
			eventListenerClassTmp = Class.forName("okhttp3.EventListener");
			// A non-public EventListener counts as absent, so no proxy factory is built over it
			// below.
			if (!Modifier.isPublic(eventListenerClassTmp.getModifiers())) {
				eventListenerClassTmp = null;
			}
		} catch (Throwable ignored) {
		}
		eventListenerClass = eventListenerClassTmp;

		ProxyFactory tmpEventListenerWrapper = null;
		if (eventListenerClass != null) {
			try {
				// A failure here leaves the factory null. Then recordStart returns the call
				// unchanged and installListener does nothing.
				tmpEventListenerWrapper = ProxyGenerator.createFactory(eventListenerClass,
						"com/torrenex/agent/base/callee/OkHttp3EventListener",
						false,
						ProxyGenerator.MethodAccess.MUTABLE,
						ProxyGenerator.MethodAccess.NONE,
						ProxyGenerator.MethodAccess.MUTABLE,
						true
				);
			} catch (Throwable ignored) {
			}
		}
		eventListenerWrapper = tmpEventListenerWrapper;

		Method tmpMethod1 = null;
		Method tmpMethod2 = null;
		try {
			Class<?> requestClass =Class.forName("okhttp3.Request");
			// Both lookups share one try, so an exception from the url lookup skips the method
			// lookup as well.
			tmpMethod1 = Reflect.findMethod(requestClass, "url").value;
			tmpMethod2 = Reflect.findMethod(requestClass, "method").value;
		} catch (Throwable ignored) {
		}
		urlMethod = tmpMethod1;
		methodMethod = tmpMethod2;

		Method tmpMethod3 = null;
		try {
			tmpMethod3 = Reflect.findMethod(Class.forName("okhttp3.Response"), "code").value;
		} catch (Throwable ignored) {
		}
		codeMethod = tmpMethod3;

		Constructor<?> tmpMethod11 = null;
		try {
			// okhttp3.internal.http2.Header(String, String) is the constructor that createEvent
			// uses.
			tmpMethod11 = Reflect.findConstructor(Class.forName("okhttp3.internal.http2.Header"), String.class, String.class).value;
		} catch (Throwable ignored) {
		}
		headerConstructor = tmpMethod11;

		Method method4 = null;
		try {
			method4 = Reflect.findMethod(Class.forName("okhttp3.Headers"), "newBuilder").value;
		} catch (Throwable ignored) {
		}
		newBuilderMethod = method4;

		Method tmpMethod5 = null;
		Method tmpMethod6 = null;
		try {
			Class<?> builderClass = Class.forName("okhttp3.Headers$Builder");
			// If the add lookup throws, build is never looked up. createRequestEvent needs both,
			// plus newBuilder.
			tmpMethod5 = Reflect.findMethod(builderClass, "add", String.class, String.class).value;
			tmpMethod6 = Reflect.findMethod(builderClass, "build").value;
		} catch (Throwable ignored) {
		}
		addHeaderMethod = tmpMethod5;
		buildMethod = tmpMethod6;
	}

	private final static ProxyFactory eventListenerWrapper;

	@Override
	public void recordEnd(Object call, HttpRecorder.RequestSpan requestSpan, String httpHeaderName) throws IllegalAccessException,
			NoSuchFieldException,
			NoSuchMethodException {
		Pre44.installListener(call, requestSpan, httpHeaderName);
	}

	@Override
	public Object recordStart(Object call, HttpRecorder.RequestSpan requestSpan, String httpHeaderName) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
		if (eventListenerWrapper != null) {
			// Wraps the passed object itself, not a listener read from it. The proxy is given the
			// span and header name so it can report events for this request.
			return eventListenerWrapper.create(call, requestSpan, httpHeaderName, 0);
		}
		return call;
	}

	@Override
	public Object getResponse(Object request) {
		if (urlMethod != null) {
			try {
				// Calls Request.url() on the argument. Null comes back when the handle is missing
				// or the call fails, for example when the argument is not a Request.
				return urlMethod.invoke(request, Reflect.NO_ARGS);
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	@Override
	public Object getCall(Object response) {
		if (methodMethod != null) {
			try {
				// Calls Request.method() on the argument, with the same null fallback.
				return methodMethod.invoke(response, Reflect.NO_ARGS);
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	@Override
	public Object getBodyInfo(Object response) {
		if (codeMethod != null) {
			try {
				// Response.code() comes back boxed as an Integer, or null on any failure.
				return codeMethod.invoke(response, Reflect.NO_ARGS);
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	@Override
	public Object createRequestEvent(Object request, String key, AbbrevCodec codec) {
		if (newBuilderMethod != null && addHeaderMethod != null && buildMethod != null) {
			try {
				// newBuilder is resolved on okhttp3.Headers, so the argument must be a Headers
				// object. The result is a new Headers built from it plus key with the trace id.
				Object builder = newBuilderMethod.invoke(request, Reflect.NO_ARGS);
				if (builder == null) {
					// Every failure path, whether a null builder, null headers or an exception,
					// returns the argument so the caller still holds usable headers.
					return request;
				}
				addHeaderMethod.invoke(builder, key, codec.getTraceId());
				Object headers = buildMethod.invoke(builder, Reflect.NO_ARGS);
				if (headers == null) {
					return request;
				}
				return headers;
			} catch (Throwable ignored) {
				return request;
			}
		}
		return request;
	}

	@Override
	public Object createEvent(String key, AbbrevCodec codec) {
		if (headerConstructor != null) {
			try {
				// Builds a single http2 Header whose value is the trace id. It is null when the
				// constructor is missing or construction fails.
				return headerConstructor.newInstance(key, codec.getTraceId());
			} catch (Throwable ignored) {
				return null;
			}
		}
		return null;
	}

	// Wraps the call's event listener, reaching it through the Transmitter when that field exists
	static class Pre44 {

		private final static Field transmitterField;

		private final static Field transmitterListenerField;

		private final static Field listenerField;

		static {
			Field tmpField1 = null;
			Field tmpField2 = null;
			try {
				Class<?> realCallClass = Class.forName("okhttp3.RealCall");
				// Both fields live on RealCall. If the transmitter lookup throws, eventListener is
				// not looked up either.
				tmpField1 = Reflect.findField(realCallClass, "transmitter").value;
				tmpField2 = Reflect.findField(realCallClass, "eventListener").value;
			} catch (Throwable ignored) {
			}
			transmitterField = tmpField1;
			listenerField = tmpField2;

			Field tmpField3 = null;
			try {
				Class<?> transmitterClass = Class.forName("okhttp3.internal.connection.Transmitter");
				// The Transmitter's own eventListener field is the one wrapped when RealCall holds
				// a transmitter.
				tmpField3 = Reflect.findField(transmitterClass, "eventListener").value;
			} catch (Throwable ignored) {
			}
			transmitterListenerField = tmpField3;
		}

		public static void installListener(Object call, HttpRecorder.RequestSpan requestSpan, String httpHeaderName) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
			if (eventListenerClass != null && eventListenerWrapper != null) {
				try {
					// The presence of the transmitter field alone picks the path. When it exists,
					// RealCall's own eventListener is never touched, even if that field was also
					// found.
					if (transmitterField != null) {
						if (transmitterListenerField != null) {
							Object transmitter = transmitterField.get(call);
							if (transmitter != null) {
								Object listener = transmitterListenerField.get(transmitter);
								if (listener != null) {
									// Puts a proxy around the current listener in its place. A
									// null transmitter or a null listener is left as it is.
									transmitterListenerField.set(transmitter, eventListenerWrapper.create(listener, requestSpan, httpHeaderName, 0));
								}
							}
						}
					} else {
						if (listenerField != null) {
							Object listener1 = listenerField.get(call);
							if (listener1 != null) {
								// Same swap done directly on the call's eventListener field.
								listenerField.set(call, eventListenerWrapper.create(listener1, requestSpan, httpHeaderName, 0));
							}
						}
					}
				} catch (Throwable t) {
				}
			}
		}
	}



}
