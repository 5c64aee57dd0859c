/*
 * Servlet filter that wraps responses so HTML pages can receive the tracker script, using the
 * application's context path for the script URL. The nested factory is the way in: it builds a
 * class loader over the application's loader, loads this filter class through it, and constructs
 * it with a proxy configuration. That way the filter's jakarta types are the application's.
 */
package com.torrenex.agent.servers.jakarta;

import com.torrenex.agent.support.ErrorReporter;
import com.torrenex.agent.base.util.log.DiagnosticLevel;
import com.torrenex.agent.AgentLog;
import com.torrenex.agent.servers.inject.ServerClassLoader;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

public class InjectingFilter extends AbstractInjectingFilter
{
  private final String contextPath;

  public InjectingFilter(FilterConfig filterConfig)
  {
    this.contextPath = filterConfig.getServletContext().getContextPath();
    try
    {
      // A ServletException from init is logged, and the filter is still constructed.
      init(filterConfig);
    }
    catch (ServletException e)
    {
      AgentLog.log(DiagnosticLevel.COMMON, 0, true, e);
    }
  }

  @Override
  protected HttpServletResponse wrapResponse(HttpServletResponse response)
  {
    return new InjectingResponseWrapper(response, contextPath);
  }

  /**
   * Called reflectively with the application's class loader and servlet context. The filter and the
   * jakarta types it needs are then resolved through the same loader chain as the application's; the
   * filter gets a configuration of that context.
   */
  public static class FilterFactory
  {
    private static String outerClassName()
    {
      String name = FilterFactory.class.getName();
      // Drops the nested part: "...InjectingFilter$FilterFactory" gives "...InjectingFilter".
      return name.substring(0, name.lastIndexOf('$'));
    }

    public static Object createFilter(ClassLoader appClassLoader, Object servletContext)
    {
      try
      {
        ClassLoader classLoader = ServerClassLoader.create(appClassLoader);
        Class<?> outerClass = classLoader.loadClass(outerClassName());
        Class<?> configClass = classLoader.loadClass("jakarta.servlet.FilterConfig");
        Constructor<?> ctor = outerClass.getConstructor(configClass);
        // The proxy answers getServletContext with the given context, and every other method, init
        // parameters and filter name included, with null.
        return ctor.newInstance(Proxy.newProxyInstance(classLoader, new Class<?>[] {configClass},
            (proxy, method, args) -> method.getName().equals("getServletContext") ? servletContext : null));
      }
      catch (Throwable t)
      {
        ErrorReporter.report(t);
        return null;
      }
    }
  }
}
