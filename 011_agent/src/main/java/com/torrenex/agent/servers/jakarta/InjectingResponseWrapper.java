/*
 * Response wrapper that decides whether a page may receive the tracker script, and hands out an
 * injecting stream or writer when it may. It watches the headers, status, content type and
 * encoding as the application sets them. A compressed body, a non-200 status, a non-HTML type or
 * an unsupported charset either keeps the plain delegate when the stream or writer is first
 * requested, or finishes an injector already handed out. A declared Content-Length is kept so it
 * can be raised by the script's size before the response is committed.
 */
package com.torrenex.agent.servers.jakarta;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import com.torrenex.agent.base.util.log.DiagnosticLevel;
import com.torrenex.agent.AgentLog;
import com.torrenex.agent.servers.inject.TrackerInjectingWriter;

class InjectingResponseWrapper extends HttpServletResponseWrapper
{
  private final String contextPath;

  /**
   * encoded and injectable are read only when the stream or writer is first created. Setting them
   * later does not affect one already handed out; finishInjection is what stops that one.
   */
  private boolean encoded = false, injectable = true;

  private ServletOutputStream outputStream;

  private PrintWriter writer;

  /**
   * The length that the page declared, -1 for none.
   */
  private long contentLength = -1;

  InjectingResponseWrapper(HttpServletResponse wrapped, String contextPath)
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

  @Override
  public void setContentLengthLong(long len)
  {
    super.setContentLengthLong(len);
    contentLength = len;
  }

  private void checkHeader(String name, String value)
  {
    if (name.equalsIgnoreCase("Content-Length"))
    {
      // Header calls update the same length as setContentLength, e.g.
      // setIntHeader("Content-Length", 512) records 512. A null value clears it to -1.
      contentLength = value == null ? -1 : Long.parseLong(value);
    }
    if(!this.isCommitted())
    {
      if (name.equalsIgnoreCase("Content-Encoding") && value != null && !value.equalsIgnoreCase("identity"))
      {
        encoded = true;
        finishInjection();
      }
    }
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
    // Raises the declared length by the script's byte size in the response encoding, e.g. 1000
    // plus a 250-byte script gives 1250. The override also stores 1250 in contentLength.
    setContentLengthLong(contentLength + script.getBytes(Charset.forName(getCharacterEncoding())).length);
    return true;
  }

  private void finishInjection()
  {
    if (outputStream instanceof InjectingServletOutputStream)
    {
      ((InjectingServletOutputStream) outputStream).finish();
    }
    if (writer instanceof TrackerInjectingWriter)
    {
      ((TrackerInjectingWriter) writer).finish();
    }
  }

  @Override
  public void setStatus(int sc)
  {
    // Any status other than 200, such as 304 or 404, marks the page not injectable for streams and
    // writers created afterwards.
    if (sc != HttpServletResponse.SC_OK)
    {
      injectable = false;
    }
    super.setStatus(sc);
  }

  @Override
  public void setStatus(int sc, String sm)
  {
    if (sc != HttpServletResponse.SC_OK)
    {
      injectable = false;
    }
    super.setStatus(sc, sm);
  }

  @Override
  public void sendError(int sc) throws IOException
  {
    this.injectable = false;
    super.sendError(sc);
  }

  @Override
  public void sendError(int sc, String msg) throws IOException
  {
    this.injectable = false;
    super.sendError(sc, msg);
  }

  @Override
  public void setCharacterEncoding(String charset)
  {
    super.setCharacterEncoding(charset);
    if(!this.isCommitted())
    {
      // Only the byte stream depends on the charset; the writer injects characters and needs no
      // update.
      applyEncoding(charset);
    }
  }
  
  private void applyEncoding(String encoding)
  {
    if (this.outputStream instanceof InjectingServletOutputStream)
    {
      InjectingServletOutputStream injectingServletOutputStream = (InjectingServletOutputStream)this.outputStream;
      if (!isSupportedCharset(encoding))
      {
        injectingServletOutputStream.finish();
      }
      else
      {
        injectingServletOutputStream.setCharset(encoding);
      }
    }
  }

  @Override
  public void setContentType(String type)
  {
    super.setContentType(type);

    if(!this.isCommitted())
    {
      if (!isHtmlType(type))
      {
        finishInjection();
      }
      else
      {
        // The content type may carry a charset parameter, so the encoding is applied again after
        // it is set.
        applyEncoding(this.getCharacterEncoding());
      }
    }
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException
  {
    if (outputStream == null)
    {
      ServletOutputStream delegate = super.getOutputStream();
      // The charset test applies only to the byte stream; the writer's branch skips it because it
      // sees decoded characters.
      if (encoded || !injectable || !isHtmlType(getContentType())
          || !isSupportedCharset(this.getCharacterEncoding()))
      {
        outputStream = delegate;
        return outputStream;
      }
      try
      {
        // Charset.forName throws for a name it rejects, null included, which leads into the catch.
        outputStream = InjectingServletOutputStream.wrap(delegate, this.getCharacterEncoding(),
            contextPath);
        ((InjectingServletOutputStream) outputStream).setBeforeInjection(this::declareInjection);
      }
      catch (Throwable t)
      {
        AgentLog.log(DiagnosticLevel.COMMON, 0, true, t);
        // wrap with UTF-8 but leave the content untouched
        outputStream = InjectingServletOutputStream.wrap(delegate, "UTF-8", contextPath);
        ((InjectingServletOutputStream) outputStream).finish();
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
      if (encoded || !injectable || !isHtmlType(getContentType()))
      {
        writer = delegate;
        return writer;
      }
      writer = new TrackerInjectingWriter(delegate, contextPath);
      ((TrackerInjectingWriter) writer).setBeforeInjection(this::declareInjection);
    }
    return writer;
  }

  private boolean isHtmlType(String type)
  {
    // A missing content type counts as HTML, so injection stays possible until a type says
    // otherwise.
    return type == null || type.startsWith("text/html")
        || type.startsWith("application/xhtml+xml");
  }

  private boolean isSupportedCharset(String charset)
  {
    if(charset == null)
    {
      return true;
    }
    try
    {
      Charset c = Charset.forName(charset);
      // Canonical names are compared, so aliases such as "utf8" or "latin1" also pass. Each
      // allowed charset encodes ASCII as the same single bytes.
      String name = c.name();
      return name.equals("UTF-8") || name.equals("US-ASCII") || name.startsWith("windows-125")
          || name.startsWith("ISO-8859");
    }
    catch(Throwable t)
    {
      return false;
    }
  }
}
