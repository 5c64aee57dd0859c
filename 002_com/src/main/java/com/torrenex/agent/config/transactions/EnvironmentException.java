package com.torrenex.agent.config.transactions;

/**
 * A naming element could not get its text from the environment of a call.
 */
public class EnvironmentException extends Exception {

	public EnvironmentException(String message) {
		super(message);
	}

	public EnvironmentException(Throwable cause) {
		super(cause);
	}
}
