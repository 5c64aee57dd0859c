/*
 * Runs its actions when the JVM shuts down, through a shutdown hook registered as each instance is
 * constructed. Whether they run depends on isActive at shutdown time, so applyEnabled has nothing
 * to do.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

public class ShutdownTrigger extends Trigger {

	public ShutdownTrigger(ConfigNode config) throws IOException {
		super(config);
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());
	}

	@Override
	protected void applyEnabled(boolean active) {
	}

	private class ShutdownHook extends Thread {
		private ShutdownHook() {
			super("_jprofiler_trigger_shutdown");
		}

		@Override
		public void run() {
			if (isActive()) {
				TriggerManager.runTriggers(getActions(), true);
			}
		}
	}
}
