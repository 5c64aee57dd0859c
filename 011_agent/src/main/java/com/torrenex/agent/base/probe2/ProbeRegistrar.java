/*
 * Singleton ProbeRegistration that forwards each registration to Agent, passing the class's own
 * name. The two display-name methods differ only in the final flag: true for the primary name and
 * false otherwise.
 */
package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.Agent;

public class ProbeRegistrar extends ProbeRegistration {
	private static ProbeRegistrar INSTANCE = new ProbeRegistrar();

	public static ProbeRegistration getInstance() {
		return INSTANCE;
	}

	private ProbeRegistrar() {
	}

	@Override
	public void registerPrimaryDisplayName(Class cls, String label, int id) {
		Agent.registerDisplayName(cls, cls.getName(), label, id, true);
	}

	@Override
	public void registerDisplayName(Class cls, String label, int id) {
		Agent.registerDisplayName(cls, cls.getName(), label, id, false);
	}

	@Override
	public void registerComponentType(Class cls, int id) {
		Agent.registerComponentType(cls, cls.getName(), id);
	}
}
