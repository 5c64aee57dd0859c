package com.torrenex.agent.core.util.logging;

/**
 * The subsystems of the agent's diagnostic log.
 */
public enum LogCategory2 {
	COMMON, INSTRUMENTATION, SAMPLING
}
