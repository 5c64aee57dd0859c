package com.torrenex.agent;

/**
 * The agent's log output on standard error.
 */
public class AgentLog {

	private static final String PREFIX = "Agent> ";

	/**
	 * Writes a message of a log category (its database id) and level; the message carries its own line end.
	 */
	public static synchronized void write(int category, int level, String message) {
		System.err.print(PREFIX + message);
	}

	public static synchronized void error(Throwable t) {
		System.err.println(PREFIX + "Error: " + t);
		t.printStackTrace();
	}
}
