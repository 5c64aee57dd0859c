/*
 * Read-only view of a model conversation whose messages are read by offset.
 */
package com.torrenex.agent.base.probe;

public interface Conversation {

	ModelOperation getOperation();

	String getModelName();

	int size();

	MessageRole getRole(int offset);

	String getContent(int offset);
}
