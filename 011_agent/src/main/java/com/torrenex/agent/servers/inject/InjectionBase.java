package com.torrenex.agent.servers.inject;

import com.torrenex.agent.AgentRegistry;

public class InjectionBase
{
  protected HeadDetector detector = new HeadDetector();

  protected boolean finished;

  private String contextPath;

  private String trackerId;

  private boolean idResolved;

  public InjectionBase(String contextPath)
  {
    this.contextPath = contextPath;
  }

  public void setFinished(boolean finished)
  {
    this.finished = finished;
  }

  /**
   * The tracker id is looked up once, on the first write, for the thread doing that write. Without
   * an id nothing is ever injected.
   */
  public boolean canInject()
  {
    if (finished)
    {
      return false;
    }
    if (!idResolved)
    {
      trackerId = AgentRegistry.getInstance().getRequestId();
      idResolved = true;
    }
    return trackerId != null;
  }

  /**
   * Returns null when there is no id. The stream and writer call it only after canInject returned
   * true.
   */
  protected String buildScript()
  {
    if (trackerId != null)
    {
      StringBuilder buffer = new StringBuilder();
      buffer.append("<script type=\"text/javascript\">var __torrenex = {id: '")
          .append(trackerId).append("'}</script>");
      buffer.append("<script type=\"text/javascript\" src=\"");
      buffer.append(contextPath).append("/__torrenex/")
          .append(TrackerResource.get(TrackerResource.TRACKER_FILE).getVersionedPath());
      buffer.append("\" defer=\"defer\"></script>");
      return buffer.toString();
    }
    return null;
  }
}
