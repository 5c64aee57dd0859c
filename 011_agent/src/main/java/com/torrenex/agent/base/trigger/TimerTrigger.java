package com.torrenex.agent.base.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

/**
 * Runs its actions after an offset and then at an interval, a given number of times or without
 * limit.
 */
public class TimerTrigger extends Trigger {
  private final long offsetTime;
  private final long intervalTime;
  private final int count;
  private final boolean unlimited;

  public TimerTrigger(ConfigNode configNode) throws IOException {
    super(configNode);
    offsetTime = TriggerManager.toMillis(configNode.getInt("offsetTime"), configNode.getString("offsetTimeUnit", ""));
    intervalTime = TriggerManager.toMillis(configNode.getInt("intervalTime"), configNode.getString("intervalTimeUnit", ""));
    unlimited = "unlimited".equals(configNode.getAttribute("type"));
    count = configNode.getInt("count", 0);
    // The thread starts whether or not the trigger is enabled; activity is checked at each tick.
    Thread thread = new Thread("_torrenex_trigger_timer") {
      @Override
      public void run() {
        tick();
      }
    };
    thread.setDaemon(true);
    thread.start();
  }

  private void tick() {
    for (int i = 0; unlimited || i < count; i++) {
      try {
        Thread.sleep(i == 0 ? offsetTime : intervalTime);
      } catch (InterruptedException e) {
        // an interrupt only cuts the wait short
      }
      if (isActive()) {
        TriggerManager.runAllActions(getActions());
      }
    }
  }

  @Override
  protected void applyEnabled(boolean enabled) {
    // nop
  }
}
