package com.torrenex.agent.config;

/**
 * A monitored VM with a name of its own, one of a pool that shares its group's name, or a group of VMs.
 */
public enum VmType {
	NAMED, POOLED, GROUP
}
