package com.torrenex.agent.base.jfr.model;

/**
 * Whether GC data can be collected from JFR in this VM, and why not.
 */
public enum Availability {
	AVAILABLE,
	UNAVAILABLE_IBM,
	UNAVAILABLE_JAVA_BELOW_17,
	UNAVAILABLE_JDK_JFR_MODULE_MISSING,
	UNAVAILABLE_OTHER
}
