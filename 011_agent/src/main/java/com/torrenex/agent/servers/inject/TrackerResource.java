/*
 * Reads the tracker script from the classpath once, at class initialisation, and keeps its text
 * together with a file name that carries a hash of that text. The name changes whenever the
 * content does, so a changed script is reached under a new URL.
 */
package com.torrenex.agent.servers.inject;

import com.torrenex.agent.base.util.log.DiagnosticLevel;
import com.torrenex.agent.AgentLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TrackerResource
{
  public static final String TRACKER_FILE = "tracker.js";

  private static final int BUFFER_SIZE = 1024;

  /**
   * Filled only during class initialisation; get returns null for any other path.
   */
  private static Map<String, CachedResource> cache = new HashMap<String, CachedResource>();

  public static class CachedResource
  {
    private final String content;

    private final String versionedPath;

    public CachedResource(String content, String versionedPath)
    {
      this.content = content;
      this.versionedPath = versionedPath;
    }

    public String getContent()
    {
      return content;
    }

    public String getVersionedPath()
    {
      return versionedPath;
    }
  }

  static
  {
    load(TRACKER_FILE);
  }

  private static void load(String path)
  {
    // Starts empty, so a failed read still caches an entry, with empty content.
    String content = "";
    try
    {
      content = readAll(TrackerResource.class.getResourceAsStream(path));
    }
    catch (IOException e)
    {
      AgentLog.log(DiagnosticLevel.COMMON, 0, true, e);
    }
    CachedResource resource = new CachedResource(content, versionedName(path, content));
    cache.put(path, resource);
  }

  public static CachedResource get(String path)
  {
    return cache.get(path);
  }

  private static String versionedName(String path, String content)
  {
    String suffix, extension;
    int i;
    // Splits at the first dot: "tracker.js" with hash 12345 becomes "tracker12345.js". A name
    // without a dot gets the hash appended.
    if ((i = path.indexOf('.')) < 0)
    {
      suffix = path;
      extension = "";
    }
    else
    {
      suffix = path.substring(0, i);
      extension = path.substring(i);
    }
    try
    {
      return suffix + hashOf(content) + extension;
    }
    catch (IOException ex)
    {
      return path + extension;
    }
  }

  private static int hashOf(String content) throws IOException
  {
    return Math.abs(content.hashCode());
  }

  private static String readAll(InputStream in) throws IOException
  {
    StringWriter writer = new StringWriter();
    // Decoded as UTF-8 in 1024-character chunks. The try-with-resources closes the reader and with
    // it the stream.
    try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
    {
      char[] buffer = new char[BUFFER_SIZE];
      int n;
      while ((n = reader.read(buffer)) != -1)
      {
        writer.write(buffer, 0, n);
      }
    }
    return writer.toString();
  }
}
