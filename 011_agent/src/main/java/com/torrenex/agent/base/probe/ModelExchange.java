/*
 * Read-only data about one model exchange: request size, headers as bytes, bodies, status,
 * retries, metadata and tags.
 */
package com.torrenex.agent.base.probe;

public interface ModelExchange {

	String getModel();

	int getRequestSize();

	byte[] getHeaderValue(String name);

	Object getRequestBody();

	Object getResponseBody();

	int getStatus();

	int getRetries();

	Object getMetadata();

	Object getTags();
}
