package com.torrenex.agent.base.probe2.config;

/**
 * Wraps what a probe's reflective call threw, so that the caller rethrows the cause.
 */
public class ProbeException extends RuntimeException {

	public ProbeException(Throwable cause) {
		super(cause);
	}
}
