/*
 * PrintWriter that routes its three core write overloads through the head injector. It writes the
 * input to the wrapped writer itself only when the injector did not.
 */
package com.torrenex.agent.servers.inject;

import java.io.PrintWriter;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class TrackerInjectingWriter extends PrintWriter
{
  private final PrintWriter target;

  private HeadInjectingWriter injector;

  public TrackerInjectingWriter(PrintWriter wrapped, String contextPath)
  {
    // Passing the wrapped writer to super makes the inherited flush and close act on it.
    super(wrapped);
    this.target = wrapped;
    this.injector = new HeadInjectingWriter(wrapped, contextPath);
  }

  @Override
  public void write(int c)
  {
    if (!injector.acceptChar(c))
    {
      target.write(c);
    }
  }

  @Override
  public void write(@NotNull char[] buf, int off, int len)
  {
    if (!injector.acceptChars(buf, off, len))
    {
      target.write(buf, off, len);
    }
  }

  @Override
  public void write(@NotNull String str, int off, int len)
  {
    if (!injector.acceptString(str, off, len))
    {
      target.write(str, off, len);
    }
  }

  public void setBeforeInjection(Predicate<String> beforeInjection)
  {
    injector.setBeforeInjection(beforeInjection);
  }

  /**
   * Later writes pass straight through without injection.
   */
  public void finish()
  {
    injector.setFinished(true);
  }
}
