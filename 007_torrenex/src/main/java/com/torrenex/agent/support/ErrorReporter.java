package com.torrenex.agent.support;

import com.torrenex.agent.AgentLog;

/**
 * Reports an error of the agent's own work, which the monitored program never sees.
 */
public class ErrorReporter {

	/**
	 * With a stack trace, or else only the message and the error.
	 */
	public static void report(String message, Throwable t, boolean withStackTrace) {
		if (withStackTrace) {
			AgentLog.info(message);
			AgentLog.error(t);
		} else {
			AgentLog.info(message + ": " + t);
		}
	}

	/**
	 * With a stack trace.
	 */
	public static void report(Throwable t) {
		AgentLog.error(t);
	}
}
