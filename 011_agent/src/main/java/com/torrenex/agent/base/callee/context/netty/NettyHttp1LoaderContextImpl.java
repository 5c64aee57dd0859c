/*
 * Reads request and response data from Netty HTTP/1 objects by reflection for the agent's lookup
 * interface. It provides class checks that tell requests, responses and last content apart, the
 * request path, method and headers, the response status code, and a per-channel AtomicReference
 * stored under a fixed attribute key. The static initializer resolves the Netty types and
 * accessors once, trying both the newer and the older accessor names; if HttpRequest is absent,
 * every handle stays null. Methods fall back to null, 0 or "GET" when a handle is missing or a
 * call fails, and report failures to ProbeRegistry.handleThrowable.
 */
package com.torrenex.agent.base.callee.context.netty;

import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.context.web.ClassResolver;
import com.torrenex.agent.base.field.lookup.CachedLookup;
import com.torrenex.agent.base.field.lookup.LookupSupplier.LookupFactory;
import com.torrenex.agent.base.probe.ContextValue;
import com.torrenex.agent.base.util.reflect.Reflect;
import com.torrenex.agent.base.callback.ValueDescriber;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unchecked"})
public class NettyHttp1LoaderContextImpl implements CachedLookup {

	public static final NettyHttp1LoaderContextImpl INSTANCE = new NettyHttp1LoaderContextImpl();

	private static final Class<?> httpRequestClass;
	private static final Class<?> lastHttpContentClass;
	private static final Class<?> httpResponseClass;
	private static final Object idAttributeKey;
	private static final Method uriMethod;
	private static final Method attrMethod;
	private static final Method statusMethod;
	private static final Method statusCodeMethod;
	private static final Method requestMethodMethod;
	private static final Method headersMethod;
	private static final Method headerGetMethod;

	static {
		Class<?> requestClass = null;
		Class<?> lastContentClass = null;
		Class<?> responseClass = null;
		Object idKey = null;
		Method uri = null;
		Method requestMethod = null;
		Method headers = null;
		Method status = null;
		Method statusCode = null;
		Method attr = null;
		Method headerGet = null;
		try {
			requestClass = Class.forName("io.netty.handler.codec.http.HttpRequest");
		} catch (Throwable ignored) {
		}

		// Everything after HttpRequest is resolved in one try, so the first failure stops the
		// remaining lookups. Handles assigned before that failure are kept, which is why each
		// method null-checks its own handle.
		if (requestClass != null) {
			try {
				lastContentClass = Class.forName("io.netty.handler.codec.http.LastHttpContent");
				responseClass = Class.forName("io.netty.handler.codec.http.HttpResponse");

				// accessor names differ between Netty versions, so both are tried
				status = Reflect.findMethodHierarchy(responseClass, "status").value;
				if (status == null) {
					status = Reflect.findMethodHierarchy(responseClass, "getStatus").value;
					if (status == null) {
						throw new RuntimeException("status method not found");
					}
				}

				Class<?> statusClass = Class.forName("io.netty.handler.codec.http.HttpResponseStatus");
				// statusCode is only assigned once status has been found, so a non-null
				// statusCodeMethod implies a non-null statusMethod, which keyLength relies on.
				statusCode = statusClass.getMethod("code");

				uri = Reflect.findMethodHierarchy(requestClass, "uri").value;
				if (uri == null) {
					uri = Reflect.findMethodHierarchy(requestClass, "getUri").value;
					if (uri == null) {
						throw new RuntimeException("uri method not found");
					}
				}
				requestMethod = Reflect.findMethodHierarchy(requestClass, "method").value;
				if (requestMethod == null) {
					requestMethod = Reflect.findMethodHierarchy(requestClass, "getMethod").value;
					if (requestMethod == null) {
						throw new RuntimeException("method method not found");
					}
				}
				headers = Class.forName("io.netty.handler.codec.http.HttpMessage").getMethod("headers");
				headerGet = Class.forName("io.netty.handler.codec.http.HttpHeaders").getMethod("get", String.class);

				Class<?> klass = Class.forName("io.netty.util.AttributeKey");
				// The key is created once, so every getReference call reads the same channel
				// attribute.
				idKey = NettyHelper.newAttributeKey(klass, "__ejt_jprofiler_id");
				attr = Reflect.findMethodHierarchy(Class.forName("io.netty.util.AttributeMap"), "attr", klass).value;
				if (attr == null) {
					throw new RuntimeException("attr method not found");
				}
			} catch (Throwable ex) {
				ProbeRegistry.handleThrowable(ex);
			}
		}
		httpRequestClass = requestClass;
		lastHttpContentClass = lastContentClass;
		httpResponseClass = responseClass;
		idAttributeKey = idKey;
		uriMethod = uri;
		attrMethod = attr;
		statusMethod = status;
		statusCodeMethod = statusCode;
		requestMethodMethod = requestMethod;
		headersMethod = headers;
		headerGetMethod = headerGet;
	}

	@Override
	public int keyLength(Object response) {
		// Returns the response's numeric status code, such as 404, or 0 when the status cannot be
		// read.
		try {
			if (statusCodeMethod == null) {
				return 0;
			}
			Object status = statusMethod.invoke(response, Reflect.NO_ARGS);
			if (status == null) {
				return 0;
			}
			return (Integer) statusCodeMethod.invoke(status, Reflect.NO_ARGS);
		} catch (Throwable e) {
			ProbeRegistry.handleThrowable(e);
			return 0;
		}
	}

	@Override
	public boolean isDefined(Object in) {
		return httpRequestClass != null && httpRequestClass.isInstance(in);
	}

	@Override
	public boolean isCacheable(Object in) {
		return httpResponseClass != null && httpResponseClass.isInstance(in);
	}

	@Override
	public boolean isResolved(Object in) {
		return lastHttpContentClass != null && lastHttpContentClass.isInstance(in);
	}

	@Override
	@Nullable
	public ValueDescriber[] describeAll(String[] headerNames) {
		// the describers are cached for the last array instance passed in
		synchronized (NettyHttp1LoaderContextImpl.class) {
			// The comparison is by identity: passing the same array again returns the cached
			// describers, while an equal but distinct array triggers a new resolve and replaces
			// the cache.
			if (cachedKeys != headerNames) {
				ValueDescriber[] factories = ClassResolver.resolve(headerNames, NettyHttp1LoaderContextImpl.class.getClassLoader());
				cachedKeys = headerNames;
				cachedMatchers = factories;
				return factories;
			}
			return cachedMatchers;
		}
	}

	@Override
	@Nullable
	public AtomicReference getReference(Object aChannel) {
		try {
			if (attrMethod == null) {
				return null;
			}
			// aChannel must implement Netty's AttributeMap, and the attribute object is cast to
			// AtomicReference.
			return (AtomicReference) attrMethod.invoke(aChannel, idAttributeKey);
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
			return null;
		}
	}

	@Override
	@Nullable
	public String lookupString(Object aInfo) {
		try {
			if (uriMethod == null) {
				return null;
			}
			Object uri = uriMethod.invoke(aInfo, Reflect.NO_ARGS);
			// Non-string results, including null, give null.
			if (!(uri instanceof String)) {
				return null;
			}
			String uriStr = (String) uri;
			// Relative request targets such as /a/b are returned unchanged.
			if (!uriStr.startsWith("http")) {
				return uriStr;
			}

			// full URI used, skip scheme and authority
			int a = uriStr.indexOf('/', 5);
			if (a <= 0) {
				return uriStr;
			}
			int b = uriStr.indexOf('/', a + 1);
			if (b <= 0) {
				return uriStr;
			}

			int c = uriStr.indexOf('/', b + 1);
			if (c <= 0) {
				return "/";
			}
			return uriStr.substring(c);
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
			return null;
		}
	}

	@Override
	public String describeKey(Object aInfo) {
		try {
			if (requestMethodMethod == null) {
				// GET is the default whenever the method cannot be read.
				return "GET";
			}
			Object method = requestMethodMethod.invoke(aInfo, Reflect.NO_ARGS);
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
	public String formatSafe(Object aHeaders, Object[] params) {
		// HTTP/1 headers take String names directly, so no argument conversion is needed and both
		// entry points behave the same.
		return format(aHeaders, params);
	}

	@Override
	@Nullable
	public String format(Object aHeaders, Object[] params) {
		try {
			if (headerGetMethod == null) {
				return null;
			}
			// params must match HttpHeaders.get(String), that is, a single String header name.
			return (String) headerGetMethod.invoke(aHeaders, params);
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
			return null;
		}
	}

	@Override
	public ContextValue create(LookupFactory factory, Object aInfo, Object aChannel, String aLookupName) {
		// Both the request and the channel are handed to the cached variant of the factory.
		return factory.createCached(this, aInfo, aChannel, aLookupName);
	}

	@Override
	public Object resolveKey(Object aInfo) {
		try {
			if (headersMethod == null) {
				return null;
			}
			// Returns the message's HttpHeaders, the kind of receiver that format invokes get on.
			return headersMethod.invoke(aInfo, Reflect.NO_ARGS);
		} catch (Throwable ex) {
			ProbeRegistry.handleThrowable(ex);
			return null;
		}
	}

	// Guarded by the class monitor in describeAll; the two fields always change together.
	private static String[] cachedKeys;
	private static ValueDescriber[] cachedMatchers;
}
