package com.torrenex.agent.base.callee.context.httpclient;

import com.torrenex.agent.base.interceptor.RequestSpec;
import com.torrenex.agent.base.core.api.context.HttpClientContext;
import com.torrenex.agent.base.core.api.context.Instrumentation;
import com.torrenex.agent.base.core.wrapper.ClassWrapperFactory;
import com.torrenex.agent.base.core.wrapper.EventListenerFactory;
import com.torrenex.agent.base.util.reflect.MethodUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection bridge to OkHttp 3 types. Every handle is resolved once at class initialisation and
 * stays null when its class or member cannot be found. Each accessor checks for that and falls
 * back to a default instead of throwing.
 */
public class OkHttpContextImpl implements HttpClientContext {

	public static final OkHttpContextImpl INSTANCE = new OkHttpContextImpl();

	private static final Class eventListenerClass;
    private static final Method urlMethod;
    private static final Method methodMethod;
    private static final Method responseCodeMethod;
    private static final Method newBuilderMethod;
    private static final Method builderAddMethod;
    private static final Method builderBuildMethod;
    private static final Constructor<?> headerConstructor;
    private static final EventListenerFactory eventListenerFactory;
	static {
		Class listenerClass;
		try {
			listenerClass = Class.forName("okhttp3.EventListener");
			if (!Modifier.isPublic(listenerClass.getModifiers())) { // only a public EventListener class is used
				listenerClass = null;
			}
		} catch(Throwable e) {
			listenerClass = null;
		}
		eventListenerClass = listenerClass;
		
		EventListenerFactory resolvedEventListenerFactory = null;
		if (eventListenerClass != null) {
			try {
				// Any failure to build the wrapper factory is swallowed and leaves it null.
				// wrapEventListener then returns the listener unchanged, and Pre44.inject does
				// nothing.
				resolvedEventListenerFactory = ClassWrapperFactory.createFactory(eventListenerClass, "com/perfino/agent/base/callee/OkHttp3EventListener", false,
						ClassWrapperFactory.WrapperOption.MUTABLE, ClassWrapperFactory.WrapperOption.NONE, ClassWrapperFactory.WrapperOption.MUTABLE, true);
			} catch(Throwable e) {}
		}
		eventListenerFactory = resolvedEventListenerFactory;
        Method resolvedUrlMethod = null;
        Method resolvedMethodMethod = null;
        // url is stored before method is looked up, so if the method lookup fails, urlMethod can
        // still be set while methodMethod stays null.
        try {
            final Class<?> requestClass = Class.forName("okhttp3.Request");
            resolvedUrlMethod = MethodUtil.findMethod(requestClass, "url").value;
            resolvedMethodMethod = MethodUtil.findMethod(requestClass, "method").value;
        }
        catch (final Throwable t) {
        }
        urlMethod = resolvedUrlMethod;
        methodMethod = resolvedMethodMethod;
        Method resolvedResponseCodeMethod = null;
        try {
            final Class<?> responseClass = Class.forName("okhttp3.Response");
            resolvedResponseCodeMethod = MethodUtil.findMethod(responseClass, "code", new Class[0]).value;
        }
        catch (final Throwable t2) {
        }
        responseCodeMethod = resolvedResponseCodeMethod;
        Constructor<?> resolvedHeaderConstructor = null;
        try {
            final Class<?> headerClass = Class.forName("okhttp3.internal.http2.Header");
            resolvedHeaderConstructor = MethodUtil.findConstructor(headerClass, String.class, String.class).value;
        }
        catch (final Throwable t3) {
        }
        headerConstructor = resolvedHeaderConstructor;
        Method headersNewBuilderMethod = null;
        try {
            final Class<?> headersClass = Class.forName("okhttp3.Headers");
            headersNewBuilderMethod = MethodUtil.findMethod(headersClass, "newBuilder").value;
        }
        catch (final Throwable t4) {
        }
        newBuilderMethod = headersNewBuilderMethod;
        Method addMethod = null;
        Method buildMethod = null;
        // If add resolves but build does not, add is kept. addHeader needs all three builder
        // handles, so it still returns the headers unchanged.
        try {
            final Class<?> headersBuilderclass = Class.forName("okhttp3.Headers$Builder");
            addMethod = MethodUtil.findMethod(headersBuilderclass, "add", String.class, String.class).value;
            buildMethod = MethodUtil.findMethod(headersBuilderclass, "build", new Class[0]).value;
        }
        catch (final Throwable t5) {
        }
        builderAddMethod = addMethod;
        builderBuildMethod = buildMethod;
	}


	@Override
	public void injectEventListener(Object call, Instrumentation.InvocationContext rootContext, String source) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException {
		Pre44.inject(call, rootContext, source);
	}


	@Override
	public Object wrapEventListener(Object existingListener, Instrumentation.InvocationContext rootContext, String source) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException {
		// Without a factory the existing listener is passed through untouched.
		return eventListenerFactory != null ? eventListenerFactory.create(existingListener, rootContext, source, 0) : existingListener;
	}
	
	@Override
	public Object getUrl(final Object request) {
        // A null result means the URL is unknown: the handle is missing or the call failed.
        // Callers must accept null.
        if (OkHttpContextImpl.urlMethod != null) {
            try {
                return OkHttpContextImpl.urlMethod.invoke(request, MethodUtil.NO_ARGS);
            }
            catch (final Throwable t) {
                return null;
            }
        }
        return null;
	}
	
	@Override
	public Object getMethod(final Object request) {
        if (OkHttpContextImpl.methodMethod != null) {
            try {
                return OkHttpContextImpl.methodMethod.invoke(request, MethodUtil.NO_ARGS);
            }
            catch (final Throwable t) {
                return null;
            }
        }
        return null;
	}
	
	@Override
	public Object getStatusCode(final Object response) {
        if (OkHttpContextImpl.responseCodeMethod != null) {
            try {
                return OkHttpContextImpl.responseCodeMethod.invoke(response, MethodUtil.NO_ARGS);
            }
            catch (final Throwable t) {
                return null;
            }
        }
        return null;
	}

    /**
     * The headers object is never changed in place. A builder copy gets the extra header and is
     * rebuilt, so the caller must use the returned object. On a missing handle, a null builder or
     * result, or any exception, the original headerList comes back.
     */
    @Override
    public Object addHeader(final Object headerList, final String name, final RequestSpec spec) {
        if (OkHttpContextImpl.newBuilderMethod == null || OkHttpContextImpl.builderAddMethod == null || OkHttpContextImpl.builderBuildMethod == null) {
            return headerList;
        }
        try {
            final Object builder = OkHttpContextImpl.newBuilderMethod.invoke(headerList, MethodUtil.NO_ARGS);
            if (builder == null) {
                return headerList;
            }
            OkHttpContextImpl.builderAddMethod.invoke(builder, name, spec.getHeaderValue());
            final Object result = OkHttpContextImpl.builderBuildMethod.invoke(builder, MethodUtil.NO_ARGS);
            if (result == null) {
                return headerList;
            }
            return result;
        }
        catch (final Throwable t) {
            return headerList;
        }
    }
    
    /**
     * Returns null when the http2 Header class or its (String, String) constructor is missing, or
     * when construction throws.
     */
    @Override
    public Object createHeader(final String name, final RequestSpec spec) {
        if (OkHttpContextImpl.headerConstructor != null) {
            try {
                return OkHttpContextImpl.headerConstructor.newInstance(name, spec.getHeaderValue());
            }
            catch (final Throwable t) {
                return null;
            }
        }
        return null;
    }

	/**
	 * Handles call layouts where the event listener is held either by the call's transmitter or by
	 * the call itself.
	 */
	static class Pre44 {
		
		private static final Field transmitterListenerField;
		private static final Field callTransmitterField;
		private static final Field callListenerField;
		static {
			Field transmitterField = null;
			Field listenerField = null;
			try {
				final Class<?> callImplementationClass = Class.forName("okhttp3.RealCall");
				transmitterField = MethodUtil.findDeclaredField(callImplementationClass, "transmitter").value;
				listenerField = MethodUtil.findDeclaredField(callImplementationClass, "eventListener").value;
			}
			catch (final Throwable t) {
			}
			callTransmitterField = transmitterField;
			callListenerField = listenerField;
			Field resolvedTransmitterListenerField = null;
			try {
				final Class<?> transmitterClass = Class.forName("okhttp3.internal.connection.Transmitter");
				resolvedTransmitterListenerField = MethodUtil.findDeclaredField(transmitterClass, "eventListener").value;
			}
			catch (final Throwable t2) {
			}
			transmitterListenerField = resolvedTransmitterListenerField;
		}
		
		public static void inject(final Object call, Instrumentation.InvocationContext rootContext, String source) throws IllegalAccessException,
		NoSuchFieldException, NoSuchMethodException {
			if (OkHttpContextImpl.eventListenerClass != null && OkHttpContextImpl.eventListenerFactory != null) {
				// Any reflective failure here is swallowed and leaves the call as it was.
				try {
					// When RealCall has a transmitter field, only the transmitter's listener is
					// wrapped. The call's own eventListener field is then never touched, even if
					// it exists.
					if (callTransmitterField != null) {
						if (transmitterListenerField != null) {
							final Object transmitter = OkHttpContextImpl.Pre44.callTransmitterField.get(call);
							// A null transmitter or listener means there is nothing to wrap, so
							// the field is left null.
							if (transmitter != null) {
								final Object listener = OkHttpContextImpl.Pre44.transmitterListenerField.get(transmitter);
								if (listener != null) {
									final Object wrapper = eventListenerFactory.create(listener, rootContext, source, 0);
									OkHttpContextImpl.Pre44.transmitterListenerField.set(transmitter, wrapper);
								}
							}
						}
					}
					else if (callListenerField != null) {
						final Object listener = OkHttpContextImpl.Pre44.callListenerField.get(call);
						if (listener != null) {
							final Object wrapper = eventListenerFactory.create(listener, rootContext, source, 0);
							OkHttpContextImpl.Pre44.callListenerField.set(call, wrapper);
						}
					}
				}
				catch (final Throwable t) {
				}
			}
		}
	}
}
