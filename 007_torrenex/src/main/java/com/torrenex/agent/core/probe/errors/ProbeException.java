package com.torrenex.agent.core.probe.errors;

/**
 * Wraps an exception that a probe throws on purpose into the instrumented code (see
 * ProbeControl.reportOrRethrow).
 */
public class ProbeException extends RuntimeException {

	public ProbeException(Throwable cause) {
		super(cause);
	}
}
