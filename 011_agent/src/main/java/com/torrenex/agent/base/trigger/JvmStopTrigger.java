package com.torrenex.agent.base.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

/**
 * Its actions run when the VM stops: the native agent calls {@link TriggerManager#fireJvmStop} at
 * VM death.
 */
public class JvmStopTrigger extends Trigger {
  public JvmStopTrigger(ConfigNode configNode) throws IOException {
    super(configNode);
  }

  @Override
  protected void applyEnabled(boolean enabled) {
    // nop
  }
}
