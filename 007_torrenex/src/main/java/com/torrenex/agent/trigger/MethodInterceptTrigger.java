/*
 * Trigger that owns the ActionDispatcher for a set of intercepted methods and passes its enabled
 * state on to it.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

public class MethodInterceptTrigger extends Trigger {
	private ActionDispatcher dispatcher;

	public MethodInterceptTrigger(ConfigNode config) throws IOException {
		super(config);
		boolean ignoreRecursiveCalls = readBooleanOption(config, "ignoreRecursiveCalls");
		dispatcher = new ActionDispatcher(getActions(), ignoreRecursiveCalls);
		// The base constructor sets the flag without calling applyEnabled, so the dispatcher
		// created above is enabled only here, and only if the global flag is on too.
		applyEnabled(isActive());
	}

	public MethodInterceptTrigger(ActionDispatcher dispatcher) {
		// Assigned before setEnabled, because setEnabled calls applyEnabled, which uses the
		// dispatcher.
		this.dispatcher = dispatcher;
		setEnabled(true);
	}

	@Override
	protected void applyEnabled(boolean active) {
		dispatcher.setEnabled(active);
	}

	public ActionDispatcher getDispatcher() {
		return dispatcher;
	}
}
