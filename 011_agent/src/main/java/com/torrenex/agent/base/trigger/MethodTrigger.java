package com.torrenex.agent.base.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

/**
 * Runs its actions when one of its methods is called; the interceptors of the methods share its
 * dispatcher.
 */
public class MethodTrigger extends Trigger {
  private final ActionDispatcher dispatcher;

  public MethodTrigger(ConfigNode configNode) throws IOException {
    super(configNode);
    dispatcher = new ActionDispatcher(getActions(), getBooleanAttribute(configNode, "ignoreRecursiveCalls", false));
    // The superclass constructor only records the enabled flag; this pushes it into the
    // dispatcher.
    applyEnabled(isActive());
  }

  public ActionDispatcher getDispatcher() {
    return dispatcher;
  }

  @Override
  protected void applyEnabled(boolean enabled) {
    dispatcher.setEnabled(enabled);
  }
}
