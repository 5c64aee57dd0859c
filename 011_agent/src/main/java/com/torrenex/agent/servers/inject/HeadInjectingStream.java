/*
 * Byte-level injection step for an output stream: each written byte is fed to the inherited head
 * detector. When the head tag's '>' is seen, the bytes through it, then the script encoded in the
 * current charset, then the remaining bytes go to the target, and injection is finished for good.
 * A true return tells the caller the bytes were already written; false means it must write them
 * itself.
 */
package com.torrenex.agent.servers.inject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class HeadInjectingStream extends InjectionBase
{
  private final OutputStream output;

  private Charset charset;

  public HeadInjectingStream(OutputStream output, Charset charset, String contextPath)
  {
    super(contextPath);
    this.output = output;
    this.charset = charset;
  }

  public void setCharset(Charset charset)
  {
    this.charset = charset;
  }

  public boolean acceptByte(int i) throws IOException
  {
    if (!canInject())
    {
      return false;
    }
    // Values above 127 are never fed to the detector, which only needs ASCII. In UTF-8 and the
    // single-byte charsets the response wrapper admits, ASCII bytes always stand for the same
    // characters.
    if (i > 127)
    {
      return false;
    }
    char c = (char) i;
    int count = detector.feed(c);
    if (count == HeadDetector.STOP)
    {
      // The byte itself is still written by the caller, since false is returned.
      finished = true;
    }
    else if (count == 1)
    {
      finished = true;
      output.write(i);
      injectScript();
      return true;
    }
    return false;
  }

  public boolean acceptBytes(byte[] bytes, int start, int length) throws IOException
  {
    if (!canInject())
    {
      return false;
    }
    for (int i = 0; i < length; ++i)
    {
      byte b = bytes[start + i];
      // Negative bytes are the values 128 to 255 and are skipped for the same reason, e.g. the
      // UTF-8 bytes of 'é' never reach the detector.
      if (b < 0)
      {
        continue;
      }
      char c = (char) b;
      int count = detector.feed(c);
      if (count == HeadDetector.STOP)
      {
        finished = true;
        return false;
      }
      else if (count == 1)
      {
        finished = true;
        output.write(bytes, start, i + 1);
        injectScript();
        if (length > i + 1)
        {
          output.write(bytes, start + i + 1, length - (i + 1));
        }
        return true;
      }
    }
    return false;
  }

  private void injectScript() throws IOException
  {
    String script = buildScript();
    output.write(script.getBytes(charset));
  }
}
