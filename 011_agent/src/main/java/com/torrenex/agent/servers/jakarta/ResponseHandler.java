/*
 * Answers the agent's own requests under /__torrenex/: it serves the tracker script and records
 * the page load times the script reports back. Each handler reads the script text from
 * TrackerResource once and fills in the load-time URL for its servlet context. The script is
 * served with year-long cache headers and answered with 304 under its current hashed name.
 */
package com.torrenex.agent.servers.jakarta;

import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.servers.inject.TrackerResource;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

@SuppressWarnings("resource")
public class ResponseHandler
{
  public static final String REQUEST_TYPE_TRACKER_JS = "tracker";

  private static final String REQUEST_TYPE_LOAD_TIME = "loadTime";

  /**
   * Fixed when the class loads and sent as Last-Modified, so it stays the same for the life of the
   * process.
   */
  private static final long START_TIME = System.currentTimeMillis();

  private final String trackerSource;

  public ResponseHandler(ServletContext servletContext)
  {
    // With context path "/shop", @LOAD_TIME@ becomes "/shop/__torrenex/loadTime".
    this.trackerSource = TrackerResource.get(TrackerResource.TRACKER_FILE).getContent()
        .replace("@LOAD_TIME@",
            servletContext.getContextPath() + "/__torrenex/" + REQUEST_TYPE_LOAD_TIME);
  }

  public boolean handle(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    // A true return means every path under /__torrenex/ was answered here.
    // Under a servlet mapped to /*, the servlet path is empty and the path is all path info.
    String servletPath = req.getPathInfo() == null ? req.getServletPath() : req.getServletPath() + req.getPathInfo();
    if (servletPath.startsWith("/__torrenex/"))
    {
      // "/__torrenex/tracker12345.js" yields "tracker12345.js", which takes the tracker branch by
      // prefix.
      String requestType = servletPath.substring("/__torrenex/".length());
      if (requestType.isEmpty())
      {
        res.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
      else if (requestType.equals(REQUEST_TYPE_LOAD_TIME))
      {
        handleLoadTime(req, res);
      }
      else if (requestType.startsWith(REQUEST_TYPE_TRACKER_JS))
      {
        handleTrackerJs(req, res, requestType);
      }
      else
      {
        // Unknown types get a bare 404 status, unlike the empty type, which goes through
        // sendError.
        res.setStatus(HttpServletResponse.SC_NOT_FOUND);
      }
      return true;
    }
    return false;
  }

  /**
   * Records the time under the id that the registry returns as the current request's.
   */
  public static void addCurrentLoadTime(long time)
  {
    AgentRegistry
        .getInstance()
        .recordLoadTime(AgentRegistry.getInstance().getRequestId(),
            time);
  }

  private void handleLoadTime(HttpServletRequest req, HttpServletResponse res)
  {
    String id = req.getParameter("id");
    // A missing or non-numeric t makes Long.parseLong throw NumberFormatException out of handle.
    long loadTime = Long.parseLong(req.getParameter("t"));
    AgentRegistry.getInstance().recordLoadTime(id, loadTime);
    res.setStatus(HttpServletResponse.SC_OK);
  }

  private void handleTrackerJs(HttpServletRequest req, HttpServletResponse res, String path)
      throws IOException
  {
    if (!checkMatchingConditionalGet(req, res, path, TrackerResource.TRACKER_FILE))
    {
      writeCachedTextFile(res, "application/javascript", getTrackerSource());
    }
  }

  private boolean checkMatchingConditionalGet(HttpServletRequest req, HttpServletResponse res,
      String requestType, String fileName) throws IOException
  {
    // Only the current versioned name can earn a 304; an old hash or the plain name gets a full
    // response. The If-Modified-Since date itself is not compared, since content under one
    // versioned name does not change while loaded.
    if (requestType.equals(TrackerResource.get(fileName).getVersionedPath()))
    {
      if (req.getHeader("If-Modified-Since") != null)
      {
        res.setDateHeader("Date", System.currentTimeMillis());
        res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return true;
      }
    }
    return false;
  }

  private void writeCachedTextFile(HttpServletResponse res, String contentType, String source)
      throws IOException
  {
    res.setContentType(contentType);
    res.setDateHeader("Date", System.currentTimeMillis());
    // 31536000 seconds is 365 days.
    res.setHeader("Cache-Control", "public, max-age=31536000");
    res.setDateHeader("Last-Modified", START_TIME);
    PrintWriter writer = res.getWriter();
    writer.print(source);
    writer.flush();
  }

  private String getTrackerSource() throws IOException
  {
    return trackerSource;
  }
}
