/*
 * Runs its actions once, synchronously in the constructor, when not passive and the trigger is
 * active; later enable changes do nothing.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

public class JvmStartTrigger extends Trigger {
  public JvmStartTrigger(ConfigNode configNode, boolean passive) throws IOException {
    super(configNode);
    if (!passive && isActive()) {
      TriggerManager.runAllActions(getActions());
    }
  }

  @Override
  protected void applyEnabled(boolean enabled) {
    // nop
  }
}
