package com.torrenex.agent.config;

/**
 * What a VM identifier names.
 */
public enum VmType {
	GROUP
}
