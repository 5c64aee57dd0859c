package com.torrenex.agent.base.probe2.custom.config;

/**
 * A custom probe whose class does not describe a valid probe.
 */
public class ProbeConfigException extends Exception {

	public ProbeConfigException(String message) {
		super(message);
	}
}
