/*
 * Runs its actions on a daemon thread started in the constructor: first after offsetTime, then
 * every intervalTime, count times, or without end when type is unlimited. Each round runs the
 * actions only if the trigger is active at that moment. For example, offset 10 s, interval 60 s
 * and count 3 run them at about 10, 70 and 130 seconds; count 0 with a limited type runs nothing.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

public class TimerTrigger extends Trigger {
	private long offsetTime;
	private long intervalTime;
	private int count;
	private boolean unlimited;

	public TimerTrigger(ConfigNode config) throws IOException {
		super(config);
		offsetTime = TriggerManager.toMillis(config.getInt("offsetTime"), config.getAttribute("offsetTimeUnit"));
		intervalTime = TriggerManager.toMillis(config.getInt("intervalTime"), config.getAttribute("intervalTimeUnit"));
		unlimited = "unlimited".equals(config.getAttribute("type"));
		count = config.getInt("count");
		new TimerThread().start();
	}

	@Override
	protected void applyEnabled(boolean active) {
	}

	private class TimerThread extends Thread {
		public TimerThread() {
			super("_jprofiler_trigger_timer");
			setDaemon(true);
		}

		@Override
		public void run() {
			for (int i = 0; unlimited || i < count; i++) {
				try {
					sleep(i == 0 ? offsetTime : intervalTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (isActive()) {
					TriggerManager.runTriggers(getActions());
				}
			}
		}
	}
}
