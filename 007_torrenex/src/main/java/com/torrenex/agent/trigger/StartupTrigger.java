/*
 * Runs its actions once, synchronously, while it is being constructed, and only if it is active at
 * that moment.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

public class StartupTrigger extends Trigger {
	public StartupTrigger(ConfigNode config) throws IOException {
		super(config);
		if (isActive()) {
			TriggerManager.runTriggers(getActions());
		}
	}

	@Override
	protected void applyEnabled(boolean active) {
	}
}
