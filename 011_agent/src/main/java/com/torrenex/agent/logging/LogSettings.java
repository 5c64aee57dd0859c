package com.torrenex.agent.logging;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.base.util.log.DiagnosticLevel;

/**
 * Which messages the agent logs: those up to the verbosity of the agent option logVerbosity
 * (0 by default, the essential messages only).
 */
public class LogSettings {

	public static boolean isEnabled(DiagnosticLevel level, int verbosity) {
		return verbosity <= AgentConfig.getInt("logVerbosity", 0);
	}
}
