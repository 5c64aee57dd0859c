/*
 * Character-level counterpart of the byte injector, for a PrintWriter. Single characters go
 * through feed, while strings and arrays go through scan. On a match, the text through the head
 * tag's '>' is written, then the script, then the remainder. True means the whole input was
 * written here; false leaves it to the caller, as does STOP, after which every call returns false.
 */
package com.torrenex.agent.servers.inject;

import java.io.PrintWriter;

public class HeadInjectingWriter extends InjectionBase
{
  private PrintWriter writer;

  public HeadInjectingWriter(PrintWriter writer, String contextPath)
  {
    super(contextPath);
    this.writer = writer;
  }

  public boolean acceptChar(int ic)
  {
    if (!canInject())
    {
      return false;
    }
    char c = (char) ic;
    int offset = detector.feed(c);
    if (offset == HeadDetector.STOP)
    {
      finished = true;
      return false;
    }
    else if (offset == HeadDetector.CONTINUE)
    {
      return false;
    }
    writer.write(ic);
    writer.write(buildScript());
    finished = true;
    return true;
  }

  public boolean acceptString(String str, int offset, int length)
  {
    if (!canInject())
    {
      return false;
    }
    int pos = detector.scan(str, offset, length);
    if (pos == HeadDetector.STOP)
    {
      finished = true;
      return false;
    }
    else if (pos == HeadDetector.CONTINUE)
    {
      return false;
    }
    // pos counts characters from offset: a pos of 12 in a 20-character slice writes 12 characters,
    // then the script, then the last 8.
    writer.write(str, offset, pos);
    writer.write(buildScript());
    if (length > pos)
    {
      writer.write(str, offset + pos, length - pos);
    }
    finished = true;
    return true;
  }

  public boolean acceptChars(char[] buffer, int offset, int length)
  {
    if (!canInject())
    {
      return false;
    }
    int pos = detector.scan(buffer, offset, length);
    if (pos == HeadDetector.STOP)
    {
      finished = true;
      return false;
    }
    else if (pos == HeadDetector.CONTINUE)
    {
      return false;
    }
    writer.write(buffer, offset, pos);
    writer.write(buildScript());
    if (length > pos)
    {
      writer.write(buffer, offset + pos, length - pos);
    }
    finished = true;
    return true;
  }
}
