package com.torrenex.agent.base.probe2;

/**
 * Takes the probe names that {@link ProbeRegistry#readProbeNames} reads.
 */
public interface NameCallback {

	void add(int typeId, String name);
}
