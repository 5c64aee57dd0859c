package com.torrenex.agent.base.probe2.custom.classpath.api;

/**
 * Takes the class name prefixes that a class loader loads itself, before asking its parent.
 */
public interface PrefixRegistrar {

	void addProbePrefix(String probePrefix);
}
