package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.interceptor.ErrorLogger;
import com.torrenex.agent.base.classes.LoadedClass;
import com.torrenex.agent.base.core.context.web.ClassLoaderUtil;
import com.torrenex.agent.base.servlet.split.SplitType;
import com.torrenex.agent.base.core.context.web.WebLoaderContext;
import com.torrenex.agent.base.util.reflect.MethodUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads method, URI, query and headers from a Jetty server Request through reflection.
 */
public class JettyLoaderContextImpl implements WebLoaderContext {
  public static final JettyLoaderContextImpl INSTANCE = new JettyLoaderContextImpl();

  private static final Method requestMethod;
  private static final Method headersMethod;
  private static final Method httpUriMethod;
  private static final Method queryMethod;
  private static final Method pathMethod;
  private static final Method headerGetMethod;

  static {
    Method method = null;
    Method headers = null;
    Method httpUri = null;
    Method query = null;
    Method path = null;
    Method headerGet = null;
    // Lookups run in order. A failure partway keeps the handles found so far and leaves the rest
    // null, and each accessor checks only the handle it starts from.
    try {
      final Class<?> requestClass = Class.forName("org.eclipse.jetty.server.Request");
      method = MethodUtil.findMethod(requestClass, "getMethod").method;
      headers = MethodUtil.findMethod(requestClass, "getHeaders").method;
      httpUri = MethodUtil.findMethod(requestClass, "getHttpURI").method;
      final Class<?> httpUriClass = Class.forName("org.eclipse.jetty.http.HttpURI");
      query = MethodUtil.findMethod(httpUriClass, "getQuery").method;
      path = MethodUtil.findMethod(httpUriClass, "getPath").method;
      headerGet = MethodUtil.findMethod(Class.forName("org.eclipse.jetty.http.HttpFields"), "get", String.class).method;
    } catch (Throwable e) {
      ErrorLogger.log(e);
    }
    requestMethod = method;
    headersMethod = headers;
    httpUriMethod = httpUri;
    queryMethod = query;
    pathMethod = path;
    headerGetMethod = headerGet;
  }

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public @NotNull String getRequestMethod(Object request) {
    if (requestMethod != null) {
      try {
        final String result = (String) requestMethod.invoke(request);
        return result == null ? "" : result;
      } catch (Throwable e) {
        // ignore
      }
    }
    return "";
  }

  /**
   * Reflection exceptions propagate to the caller, which catches them.
   */
  private @Nullable Object getHttpUri(Object request) throws InvocationTargetException, IllegalAccessException {
    if (httpUriMethod != null) {
      return httpUriMethod.invoke(request);
    }
    return null;
  }

  @Override
  public @Nullable String getQueryString(Object request) {
    if (queryMethod != null) {
      try {
        // Query and path are read from the HttpURI object, not from the request itself.
        final Object uri = getHttpUri(request);
        if (uri == null) {
          return null;
        }
        return (String) queryMethod.invoke(uri);
      } catch (Throwable e) {
        // ignore
      }
    }
    return null;
  }

  @Override
  public @Nullable String getRequestUri(Object request) {
    if (pathMethod != null) {
      try {
        final Object uri = getHttpUri(request);
        if (uri == null) {
          return null;
        }
        return (String) pathMethod.invoke(uri);
      } catch (Throwable e) {
        // ignore
      }
    }
    return null;
  }

  @Override
  public @Nullable String getHeader(Object request, Object[] args) {
    // Only headersMethod is checked. If headerGetMethod is null, the invoke throws and the catch
    // returns null.
    if (headersMethod != null) {
      try {
        final Object headers = headersMethod.invoke(request);
        if (headers == null) {
          return null;
        }
        // args is the whole argument list of HttpFields.get(String), so it must hold exactly one
        // String.
        return (String) headerGetMethod.invoke(headers, args);
      } catch (Throwable e) {
        // ignore
      }
    }
    return null;
  }

  @Override
  public @Nullable String getHeader(Object request, String headerName) {
    if (headersMethod != null) {
      try {
        final Object headers = headersMethod.invoke(request);
        if (headers == null) {
          return null;
        }
        return (String) headerGetMethod.invoke(headers, headerName);
      } catch (Throwable e) {
        // ignore
      }
    }
    return null;
  }

  private static String[] cachedClassNames;
  private static SplitType cachedKey;
  private static LoadedClass[] cachedLoaders;

  @Override
  public LoadedClass[] loadClasses(String[] loaderClasses, SplitType loaderSplitType) {
    // Only the most recent call is cached. The array is compared by reference, not content, so a
    // new array with the same names triggers a reload.
    synchronized (JettyLoaderContextImpl.class) {
      if (cachedClassNames != loaderClasses || cachedKey != loaderSplitType) {
        final LoadedClass[] loadedClasses = ClassLoaderUtil.load(loaderClasses, JettyLoaderContextImpl.class.getClassLoader());
        cachedClassNames = loaderClasses;
        cachedKey = loaderSplitType;
        cachedLoaders = loadedClasses;
        return loadedClasses;
      }
      return cachedLoaders;
    }
  }
}
