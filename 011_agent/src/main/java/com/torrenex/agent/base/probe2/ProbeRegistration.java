package com.torrenex.agent.base.probe2;

/**
 * Registers the names under which the classes of a probe's events are shown.
 */
public abstract class ProbeRegistration {

	public abstract void registerPrimaryDisplayName(Class cls, String label, int id);

	public abstract void registerDisplayName(Class cls, String label, int id);

	public abstract void registerComponentType(Class cls, int id);
}
