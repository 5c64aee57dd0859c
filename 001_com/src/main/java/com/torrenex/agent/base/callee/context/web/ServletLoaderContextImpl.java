package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.interceptor.ErrorLogger;
import com.torrenex.agent.base.classes.LoadedClass;
import com.torrenex.agent.base.core.context.web.AbstractServletContext;
import com.torrenex.agent.base.core.context.web.ClassLoaderUtil;
import com.torrenex.agent.base.servlet.split.SplitType;
import com.torrenex.agent.base.util.reflect.MethodUtil;

import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

/**
 * Reads request data from javax.servlet.http.HttpServletRequest through reflection, so this class
 * loads even when the servlet API is absent.
 */
public class ServletLoaderContextImpl extends AbstractServletContext {
  public static final ServletLoaderContextImpl INSTANCE = new ServletLoaderContextImpl();

  private static final Method servletPathMethod;
  private static final Method requestUriMethod;
  private static final Method queryStringMethod;
  private static final Method headerMethod;
  private static final Method requestMethodMethod;
  private static final boolean servletAvailable;

  static {
    Method servletPath = null;
    Method requestUri = null;
    Method queryString = null;
    Method header = null;
    Method requestMethod = null;
    boolean available = false;
    // If the class or any of the five methods cannot be found, available stays false and every
    // accessor returns its fallback without invoking anything.
    try {
      Class<?> httpServletRequest = Class.forName("javax.servlet.http.HttpServletRequest");
      servletPath = MethodUtil.findMethod(httpServletRequest, "getServletPath").method;
      requestUri = MethodUtil.findMethod(httpServletRequest, "getRequestURI").method;
      queryString = MethodUtil.findMethod(httpServletRequest, "getQueryString").method;
      header = MethodUtil.findMethod(httpServletRequest, "getHeader", String.class).method;
      requestMethod = MethodUtil.findMethod(httpServletRequest, "getMethod").method;
      available = true;
    } catch (Throwable e) {
      ErrorLogger.log(e);
    }
    // The final fields are assigned after the try so each is set exactly once, whether or not the
    // lookup succeeded.
    servletPathMethod = servletPath;
    requestUriMethod = requestUri;
    queryStringMethod = queryString;
    headerMethod = header;
    requestMethodMethod = requestMethod;
    servletAvailable = available;
  }

  @Override
  public boolean isEnabled() {
    // Reports disabled regardless of lookup success. isAvailable is what reflects whether the API
    // was found.
    return false;
  }

  @Override
  public @Nullable String getQueryString(Object servletRequest) {
    if (servletAvailable) {
      try {
        return (String) queryStringMethod.invoke(servletRequest, MethodUtil.NO_ARGS);
      } catch (Throwable e) {
        ErrorLogger.log(e);
      }
    }
    return null;
  }

  @Override
  public @Nullable String getHeader(Object servletRequest, Object[] args) {
    if (servletAvailable) {
      try {
        // args is passed as the whole argument list of getHeader(String), so it must hold exactly
        // one String.
        return (String) headerMethod.invoke(servletRequest, args);
      } catch (Throwable e) {
        // ignore
      }
    }
    return null;
  }

  @Override
  public @Nullable String getHeader(Object servletRequest, String headerName) {
    if (servletAvailable) {
      try {
        return (String) headerMethod.invoke(servletRequest, headerName);
      } catch (Throwable e) {
        // ignore
      }
    }
    return null;
  }

  @Override
  public @Nullable String getServletPath(Object servletRequest) {
    if (servletAvailable) {
      try {
        return (String) servletPathMethod.invoke(servletRequest, MethodUtil.NO_ARGS);
      } catch (Throwable e) {
        ErrorLogger.log(e);
      }
    }
    return null;
  }

  @Override
  public @Nullable String getRequestUri(Object servletRequest) {
    if (servletAvailable) {
      try {
        return (String) requestUriMethod.invoke(servletRequest, MethodUtil.NO_ARGS);
      } catch (Throwable e) {
        // ignore
      }
    }
    return null;
  }

  @Override
  public String getRequestMethod(Object servletRequest) {
    if (servletAvailable) {
      try {
        return (String) requestMethodMethod.invoke(servletRequest, MethodUtil.NO_ARGS);
      } catch (Throwable e) {
        // fall back to GET
      }
    }
    return "GET";
  }

  @Override
  public boolean isAvailable() {
    return servletAvailable;
  }

  private static String[] cachedClassNames;
  private static SplitType cachedKey;
  private static LoadedClass[] cachedLoaders;

  @Override
  public LoadedClass[] loadClasses(String[] loaderClasses, SplitType loaderSplitType) {
    // Only the most recent call is cached. The array is compared by reference, not content, so a
    // new array with the same names triggers a reload.
    synchronized (ServletLoaderContextImpl.class) {
      if (cachedClassNames != loaderClasses || cachedKey != loaderSplitType) {
        final LoadedClass[] loadedClasses = ClassLoaderUtil.load(loaderClasses, ServletLoaderContextImpl.class.getClassLoader());
        cachedClassNames = loaderClasses;
        cachedKey = loaderSplitType;
        cachedLoaders = loadedClasses;
        return loadedClasses;
      }
      return cachedLoaders;
    }
  }
}
