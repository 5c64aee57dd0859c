package com.torrenex.agent.servers.servlet;

import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.servers.inject.HeadInjectingStream;
import com.torrenex.agent.servers.inject.ServerClassLoader;
import com.torrenex.agent.servers.inject.TrackerInjectingWriter;
import com.torrenex.agent.servers.inject.TrackerResource;
import com.torrenex.agent.support.ErrorReporter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;

/**
 * The end-user monitoring filter for containers of the javax servlet API, the twin of the jakarta
 * filter in servers.jakarta: it serves the tracker script and records the load times it reports
 * under /__torrenex/, and injects the script after the head tag of HTML pages.
 */
public class ServletInjectingFilter implements Filter
{
  private static final String PREFIX = "/__torrenex/";

  private final String contextPath;

  private String trackerSource;

  public ServletInjectingFilter(FilterConfig filterConfig)
  {
    this.contextPath = filterConfig.getServletContext().getContextPath();
    init(filterConfig);
  }

  @Override
  public void init(FilterConfig filterConfig)
  {
    trackerSource = TrackerResource.get(TrackerResource.TRACKER_FILE).getContent()
        .replace("@LOAD_TIME@", contextPath + PREFIX + "loadTime");
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
  {
    if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse))
    {
      chain.doFilter(request, response);
      return;
    }
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;
    // Under a servlet mapped to /*, the servlet path is empty and the path is all path info.
    String servletPath = req.getPathInfo() == null ? req.getServletPath() : req.getServletPath() + req.getPathInfo();
    if (servletPath.startsWith(PREFIX))
    {
      String requestType = servletPath.substring(PREFIX.length());
      if (requestType.equals("loadTime"))
      {
        AgentRegistry.getInstance().recordLoadTime(req.getParameter("id"), Long.parseLong(req.getParameter("t")));
        res.setStatus(HttpServletResponse.SC_OK);
      }
      else if (requestType.startsWith("tracker"))
      {
        res.setContentType("application/javascript");
        res.setHeader("Cache-Control", "public, max-age=31536000");
        PrintWriter writer = res.getWriter();
        writer.print(trackerSource);
        writer.flush();
      }
      else
      {
        res.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
      return;
    }
    chain.doFilter(request, new InjectingResponse(res, contextPath));
  }

  @Override
  public void destroy()
  {
  }

  /**
   * Called reflectively with the application's class loader and servlet context, like the jakarta filter's
   * factory; the filter gets a configuration of that context.
   */
  public static class FilterFactory
  {
    public static Object createFilter(ClassLoader appClassLoader, Object servletContext)
    {
      try
      {
        ClassLoader classLoader = ServerClassLoader.create(appClassLoader);
        Class<?> filterClass = classLoader.loadClass(ServletInjectingFilter.class.getName());
        Class<?> configClass = classLoader.loadClass("javax.servlet.FilterConfig");
        Constructor<?> ctor = filterClass.getConstructor(configClass);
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

  /**
   * Injects into responses with status 200, no content encoding, an HTML content type and, for the
   * byte stream, an ASCII-compatible charset.
   */
  static class InjectingResponse extends HttpServletResponseWrapper
  {
    private final String contextPath;

    private boolean injectable = true;

    private ServletOutputStream outputStream;

    private PrintWriter writer;

    /**
     * The length that the page declared, -1 for none.
     */
    private long contentLength = -1;

    InjectingResponse(HttpServletResponse wrapped, String contextPath)
    {
      super(wrapped);
      this.contextPath = contextPath;
    }

    @Override
    public void setHeader(String name, String value)
    {
      super.setHeader(name, value);
      checkHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value)
    {
      super.addHeader(name, value);
      checkHeader(name, value);
    }

    @Override
    public void setIntHeader(String name, int value)
    {
      super.setIntHeader(name, value);
      checkHeader(name, Integer.toString(value));
    }

    @Override
    public void setContentLength(int len)
    {
      super.setContentLength(len);
      contentLength = len;
    }

    /**
     * Servlet 3.1's, which a newer container's wrapper has: the API that this is built with is 3.0.
     */
    public void setContentLengthLong(long len)
    {
      setHeader("Content-Length", Long.toString(len));
    }

    /**
     * A page that declared its length gets the script only while the length can still grow by the script's.
     */
    private boolean declareInjection(String script)
    {
      if (contentLength < 0)
      {
        return true;
      }
      if (isCommitted())
      {
        return false;
      }
      setHeader("Content-Length", Long.toString(contentLength + script.getBytes(Charset.forName(getCharacterEncoding())).length));
      return true;
    }

    private void checkHeader(String name, String value)
    {
      if (name.equalsIgnoreCase("Content-Length"))
      {
        contentLength = value == null ? -1 : Long.parseLong(value);
      }
      if (name.equalsIgnoreCase("Content-Encoding") && value != null && !value.equalsIgnoreCase("identity"))
      {
        injectable = false;
      }
    }

    @Override
    public void setStatus(int sc)
    {
      injectable &= sc == HttpServletResponse.SC_OK;
      super.setStatus(sc);
    }

    @Override
    public void sendError(int sc) throws IOException
    {
      injectable = false;
      super.sendError(sc);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException
    {
      injectable = false;
      super.sendError(sc, msg);
    }

    private boolean isHtml()
    {
      String type = getContentType();
      return type == null || type.startsWith("text/html") || type.startsWith("application/xhtml+xml");
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException
    {
      if (outputStream == null)
      {
        final ServletOutputStream delegate = super.getOutputStream();
        Charset charset = asciiCharset(getCharacterEncoding());
        if (!injectable || !isHtml() || charset == null)
        {
          outputStream = delegate;
        }
        else
        {
          final HeadInjectingStream injector = new HeadInjectingStream(delegate, charset, contextPath);
          injector.setBeforeInjection(this::declareInjection);
          outputStream = new ServletOutputStream()
          {
            @Override
            public void write(int b) throws IOException
            {
              if (!injector.acceptByte(b))
              {
                delegate.write(b);
              }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
              if (!injector.acceptBytes(b, off, len))
              {
                delegate.write(b, off, len);
              }
            }

            @Override
            public void flush() throws IOException
            {
              delegate.flush();
            }
          };
        }
      }
      return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException
    {
      if (writer == null)
      {
        PrintWriter delegate = super.getWriter();
        writer = injectable && isHtml() ? new TrackerInjectingWriter(delegate, contextPath) : delegate;
        if (writer instanceof TrackerInjectingWriter)
        {
          ((TrackerInjectingWriter) writer).setBeforeInjection(this::declareInjection);
        }
      }
      return writer;
    }

    /**
     * The charset if it writes ASCII characters as the same single bytes, else null.
     */
    private static Charset asciiCharset(String name)
    {
      try
      {
        Charset c = Charset.forName(name == null ? "UTF-8" : name);
        String n = c.name();
        return n.equals("UTF-8") || n.equals("US-ASCII") || n.startsWith("windows-125") || n.startsWith("ISO-8859") ? c : null;
      }
      catch (Throwable t)
      {
        return null;
      }
    }
  }
}
