/*
 * Role of a message in a Conversation, as returned by getRole.
 */
package com.torrenex.agent.base.probe;

public enum MessageRole {

	OTHER,

	USER,

	ASSISTANT,

	SYSTEM,

	TOOL,

	TEXT,
}
