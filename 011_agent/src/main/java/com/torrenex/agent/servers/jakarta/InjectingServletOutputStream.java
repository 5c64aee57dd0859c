/*
 * ServletOutputStream that passes each write through a byte-level head injector and writes to the
 * wrapped stream only what the injector did not already write. Flush, readiness and write
 * listeners go straight to the wrapped stream. finish, setCharset and setBeforeInjection let the
 * response wrapper steer the injector as headers change.
 */
package com.torrenex.agent.servers.jakarta;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import com.torrenex.agent.servers.inject.HeadInjectingStream;

public class InjectingServletOutputStream extends ServletOutputStream
{
  protected ServletOutputStream delegate;

  private HeadInjectingStream injector;

  public static InjectingServletOutputStream wrap(ServletOutputStream wrapped, String charset,
      String contextPath)
  {
    return new InjectingServletOutputStream(wrapped, charset, contextPath);
  }

  protected InjectingServletOutputStream(ServletOutputStream wrapped, String charset,
      String contextPath)
  {
    this.delegate = wrapped;
    // Throws for an unknown or null charset name; the response wrapper catches this when it
    // creates the stream.
    Charset c = Charset.forName(charset);
    this.injector = new HeadInjectingStream(wrapped, c, contextPath);
  }

  @Override
  public void write(@NotNull byte[] b, int off, int len) throws IOException
  {
    if (!injector.acceptBytes(b, off, len))
    {
      delegate.write(b, off, len);
    }
  }

  @Override
  public void write(int b) throws IOException
  {
    if (!injector.acceptByte(b))
    {
      delegate.write(b);
    }
  }

  @Override
  public void flush() throws IOException
  {
    // The injector writes straight to the wrapped stream, so flushing that stream covers injected
    // bytes too.
    delegate.flush();
  }

  public void finish()
  {
    injector.setFinished(true);
  }

  public void setBeforeInjection(Predicate<String> beforeInjection)
  {
    injector.setBeforeInjection(beforeInjection);
  }

  public void setCharset(String charset)
  {
    try
    {
      // An invalid name is ignored, and the previous charset is kept.
      injector.setCharset(Charset.forName(charset));
    }
    catch (Throwable t)
    {}
  }

  @Override
  public boolean isReady()
  {
    return delegate.isReady();
  }

  @Override
  public void setWriteListener(WriteListener writeListener)
  {
    delegate.setWriteListener(writeListener);
  }
}
