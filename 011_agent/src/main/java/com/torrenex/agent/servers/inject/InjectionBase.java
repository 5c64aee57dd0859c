package com.torrenex.agent.servers.inject;

import com.torrenex.agent.AgentRegistry;

import java.util.function.Predicate;

public class InjectionBase
{
  protected HeadDetector detector = new HeadDetector();

  protected boolean finished;

  private String contextPath;

  private String trackerId;

  private boolean idResolved;

  private Predicate<String> beforeInjection = script -> true;

  public InjectionBase(String contextPath)
  {
    this.contextPath = contextPath;
  }

  /**
   * Asked with the script before it is injected, so that a response can declare its new length; false
   * leaves the page as it is.
   */
  public void setBeforeInjection(Predicate<String> beforeInjection)
  {
    this.beforeInjection = beforeInjection;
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
   * Returns null when there is no id, and an empty script when the response refuses it. The stream
   * and writer call it only after canInject returned true.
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
      String script = buffer.toString();
      return beforeInjection.test(script) ? script : "";
    }
    return null;
  }
}
