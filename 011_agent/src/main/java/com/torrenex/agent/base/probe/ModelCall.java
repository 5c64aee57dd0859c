/*
 * Read-only data about one model call, including token counts, headers as bytes, status and
 * latency.
 */
package com.torrenex.agent.base.probe;

public interface ModelCall {

	String getName();

	int getInputTokens();

	int getOutputTokens();

	Object getRequest();

	Object getResponse();

	byte[] getHeader(String name);

	int getStatusCode();

	int getLatencyMillis();

	Object getError();
}
