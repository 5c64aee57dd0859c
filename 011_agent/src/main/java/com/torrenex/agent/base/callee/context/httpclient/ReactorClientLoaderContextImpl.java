/*
 * Maps HttpEventHandlers onto Reactor Netty's HttpClient configuration, using reflection against
 * its classes and Netty's header and status types. getContext turns a client into its
 * HttpClientConfig, and the field accessors below read or replace fields on that config object.
 * The doOn callback slots can be fetched, wrapped and written back, and setHeader puts in a
 * changed copy of the request headers. Each failure goes to ProbeRegistry.handleThrowable, and the
 * method then returns a fixed fallback: null, false, "GET", 0 or "/".
 */
package com.torrenex.agent.base.callee.context.httpclient;

import com.torrenex.agent.base.apache5.intercept.HttpEventHandlers;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class ReactorClientLoaderContextImpl implements HttpEventHandlers {

	/**
	 * Holds no per-instance state; every handle is static and resolved once.
	 */
	public static final ReactorClientLoaderContextImpl INSTANCE = new ReactorClientLoaderContextImpl();


	private final static Method configurationMethod;

	private final static Field deferredConfField;

	private final static Field uriField;

	private final static Field uriStrField;

	private final static Field baseUrlField;

	private final static Field methodField;

	private final static Field headersField;

	private final static Field doOnResponseField;

	private final static Field doOnResponseErrorField;

	private final static Field doOnRequestErrorField;

	private final static Field doOnRequestField;

	private final static Field doOnDisconnectedField;


	private final static Method resourceUrlMethod;

	private final static Method statusMethod;

	private final static Method codeMethod;


	private final static Method copyMethod;

	private final static Method setMethod;

	static {
		Method tmpMethod = null;
		Field tmpField1 = null;
		Field tmpField2 = null;
		Field tmpField3 = null;
		Field tmpField4 = null;
		Field tmpField5 = null;
		Field tmpField6 = null;
		Field tmpField7 = null;
		Field tmpField8 = null;
		Field tmpField9 = null;
		Field tmpField10 = null;
		Field tmpField11 = null;

		Method tmpMethod1 = null;

		Method tmpMethod2 = null;
		Method tmpMethod3 = null;

		Method tmpMethod4 = null;
		Method tmpMethod5 = null;

		// All lookups run in one try in order, so the first failure leaves that handle and every
		// later one null while the earlier ones stay set.
		try {
			final Class<?> httpClientClass = Class.forName("reactor.netty.http.client.HttpClientConnect");
			tmpMethod = Reflect.findMethodHierarchy(httpClientClass, "configuration").value;
			final Class<?> httpClientCfgClass = Class.forName("reactor.netty.http.client.HttpClientConfig");
			tmpField1 = Reflect.findField(httpClientCfgClass, "deferredConf").value;
			tmpField2 = Reflect.findField(httpClientCfgClass, "uri").value;
			tmpField3 = Reflect.findField(httpClientCfgClass, "uriStr").value;
			tmpField4 = Reflect.findField(httpClientCfgClass, "baseUrl").value;
			tmpField5 = Reflect.findField(httpClientCfgClass, "method").value;
			tmpField6 = Reflect.findField(httpClientCfgClass, "headers").value;
			tmpField7 = Reflect.findField(httpClientCfgClass, "doOnResponse").value;
			tmpField8 = Reflect.findField(httpClientCfgClass, "doOnResponseError").value;
			tmpField9 = Reflect.findField(httpClientCfgClass, "doOnRequestError").value;
			tmpField10 = Reflect.findField(httpClientCfgClass, "doOnRequest").value;

			final Class<?> transportConf = Class.forName("reactor.netty.transport.ClientTransportConfig");
			// doOnDisconnected is declared on ClientTransportConfig, and reading it through this
			// Field also works on HttpClientConfig instances.
			tmpField11 = Reflect.findField(transportConf, "doOnDisconnected").value;

			// resourceUrl is found through the HttpClientInfos hierarchy, so it works on any
			// object that implements that interface.
			tmpMethod1 = Reflect.findMethodHierarchy(Class.forName("reactor.netty.http.client.HttpClientInfos"), "resourceUrl").value;

			tmpMethod2 = Reflect.findMethodHierarchy(Class.forName("reactor.netty.http.client.HttpClientResponse"), "status").value;
			// status() gives a Netty HttpResponseStatus, and code() on that status gives the
			// number that getStatusCode returns.
			tmpMethod3 = Reflect.findMethodHierarchy(Class.forName("io.netty.handler.codec.http.HttpResponseStatus"), "code").value;

			final Class<?> httpHeadersClass = Class.forName("io.netty.handler.codec.http.HttpHeaders");
			tmpMethod4 = Reflect.findMethodHierarchy(httpHeadersClass, "copy").value;
			// set(String, Object) on Netty HttpHeaders returns the headers object, which setHeader
			// then stores.
			tmpMethod5 = Reflect.findMethodHierarchy(httpHeadersClass, "set", String.class, Object.class).value;
		} catch (Throwable t) {
			// A failed lookup is reported once here rather than on every call. The methods then
			// see null handles and fall back.
			ProbeRegistry.handleThrowable(t);
		}
		configurationMethod = tmpMethod;
		uriField = tmpField2;
		deferredConfField = tmpField1;
		uriStrField = tmpField3;
		baseUrlField = tmpField4;
		methodField = tmpField5;
		headersField = tmpField6;
		doOnResponseField = tmpField7;
		doOnResponseErrorField = tmpField8;
		doOnRequestErrorField = tmpField9;
		doOnRequestField = tmpField10;
		doOnDisconnectedField = tmpField11;

		resourceUrlMethod = tmpMethod1;

		statusMethod = tmpMethod2;
		codeMethod = tmpMethod3;

		copyMethod = tmpMethod4;
		setMethod = tmpMethod5;
	}


	@Nullable
	@Override
	public Object getContext(Object clientObj) {
		try {
			if (configurationMethod == null) {
				return null;
			}
			// Calls configuration() on the client. The HttpClientConfig it returns is the object
			// the field-based methods below expect.
			return configurationMethod.invoke(clientObj, Reflect.NO_ARGS);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
		return null;
	}

	@Override
	public boolean isSecure(Object object) {
		try {
			if (deferredConfField == null) {
				return false;
			}
			Object deferredConf = deferredConfField.get(object);
			// True whenever deferredConf holds any object, whatever that object contains.
			return deferredConf != null;
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return false;
		}
	}

	@Nullable
	@Override
	public URI getUri(Object object) {
		try {
			if (uriField == null) {
				return null;
			}
			// A value of another type throws ClassCastException, which is caught and turned into
			// null.
			return (URI) uriField.get(object);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	@Nullable
	@Override
	public String getHostName(Object object) {
		try {
			if (uriStrField == null) {
				return null;
			}
			// Reads the uriStr field as a String.
			return (String) uriStrField.get(object);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	@Nullable
	@Override
	public String getPath(Object object) {
		try {
			if (baseUrlField == null) {
				return null;
			}
			// Reads the baseUrl field as a String.
			return (String) baseUrlField.get(object);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	@Override
	public String getProtocol(Object object) {
		try {
			if (methodField == null) {
				// "GET" is returned for a missing handle, a null method or an error. Otherwise the
				// stored method object's toString is used, so an HttpMethod POST gives "POST".
				return "GET";
			}
			final Object protocol = methodField.get(object);
			if (protocol == null) {
				return "GET";
			}
			return String.valueOf(protocol);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return "GET";
		}
	}

	@Nullable
	@Override
	public BiConsumer getCompletionHandler(Object object) {
		try {
			if (doOnResponseField == null) {
				return null;
			}
			// Returns the current doOnResponse callback so a caller can wrap it and store the
			// wrapper with setCompletionHandler.
			return (BiConsumer) doOnResponseField.get(object);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	@Override
	public void setCompletionHandler(Object object, BiConsumer biConsumer) {
		try {
			if (doOnResponseField != null) {
				// Passing null clears the doOnResponse slot.
				doOnResponseField.set(object, biConsumer);
			}
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
	}

	@Nullable
	@Override
	public BiConsumer getFailureHandler(Object object) {
		try {
			if (doOnResponseErrorField == null) {
				return null;
			}
			// Reads and writes doOnResponseError, the response-error callback slot.
			return (BiConsumer) doOnResponseErrorField.get(object);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	@Override
	public void setFailureHandler(Object object, BiConsumer biConsumer) {
		try {
			if (doOnResponseErrorField != null) {
				doOnResponseErrorField.set(object, biConsumer);
			}
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
	}

	@Nullable
	@Override
	public BiConsumer getResponseHandler(Object object) {
		try {
			if (doOnRequestErrorField == null) {
				return null;
			}
			// This getter and setResponseHandler both use the doOnRequestError field.
			return (BiConsumer) doOnRequestErrorField.get(object);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	@Override
	public void setResponseHandler(Object object, BiConsumer biConsumer) {
		try {
			if (doOnRequestErrorField != null) {
				doOnRequestErrorField.set(object, biConsumer);
			}
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
	}

	@Nullable
	@Override
	public BiConsumer getDataHandler(Object object) {
		try {
			if (doOnRequestField == null) {
				return null;
			}
			// This getter and setDataHandler both use the doOnRequest field.
			return (BiConsumer) doOnRequestField.get(object);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	@Override
	public void setDataHandler(Object object, BiConsumer biConsumer) {
		try {
			if (doOnRequestField != null) {
				doOnRequestField.set(object, biConsumer);
			}
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
	}

	@Nullable
	@Override
	public Consumer getEndHandler(Object object) {
		try {

			if (doOnDisconnectedField == null) {
				return null;
			}
			// Returns the disconnect callback as a single-argument Consumer, unlike the BiConsumer
			// slots above.
			return (Consumer) doOnDisconnectedField.get(object);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	@Override
	public void setEndHandler(Object object, Consumer consumer) {
		if (doOnDisconnectedField != null) {
			try {
				doOnDisconnectedField.set(object, consumer);
			} catch (Throwable t) {
				ProbeRegistry.handleThrowable(t);
			}
		}
	}

	@Override
	public int getStatusCode(Object object) {
		try {
			if (statusMethod == null || codeMethod == null) {
				// 0 stands for an unknown status, and it is also what a null status or any failure
				// returns.
				return 0;
			}
			final Object result = statusMethod.invoke(object, Reflect.NO_ARGS);
			if (result == null) {
				return 0;
			}
			// Two steps, for example a response whose status is 404 NOT_FOUND: status() gives the
			// status object, and code() on it gives 404.
			return (Integer) codeMethod.invoke(result, Reflect.NO_ARGS);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return 0;
		}
	}

	@Override
	public void setHeader(Object object, String key, String value) {
		if (headersField != null && copyMethod != null && setMethod != null) {
			try {
				final Object headersObj = headersField.get(object);
				if (headersObj != null) {
					// Works on a copy and stores it back, so the previous HttpHeaders object is
					// left as it was. Setting trace=t1 on {a:1} makes the field point to a new
					// {a:1, trace:t1}, and set replaces any earlier trace values.
					final Object resultCopy = copyMethod.invoke(headersObj, Reflect.NO_ARGS);
					if (resultCopy != null) {
						final Object newResultObj = setMethod.invoke(resultCopy, key, value);
						if (newResultObj != null) {
							headersField.set(object, newResultObj);
						}
					}
				}
			} catch (Throwable t) {
				ProbeRegistry.handleThrowable(t);
			}
		}
	}

	@Override
	public String getUserAgent(Object object) {
		try {
			if (resourceUrlMethod == null) {
				return "/";
			}
			// "/" is the fallback when resourceUrl is unavailable or throws.
			return (String) resourceUrlMethod.invoke(object, Reflect.NO_ARGS);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
			return "/";
		}
	}
}
