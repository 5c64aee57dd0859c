package com.torrenex.agent.config.recording;

/**
 * When the agent retransforms classes that were loaded before their instrumentation was known.
 */
public enum RetransformationType {
	ALWAYS
}
