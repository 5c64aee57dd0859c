package com.torrenex.agent.core.util.log;

/**
 * Told of a failure that the caller can't see otherwise.
 */
public interface ErrorHandler {

	void onError(String message);
}
