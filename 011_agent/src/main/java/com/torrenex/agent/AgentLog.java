package com.torrenex.agent;

/**
 * The agent's log output on standard error.
 */
public class AgentLog {

	private static final String PREFIX = "Agent> ";

	/**
	 * The group of the agent's own threads.
	 */
	public static final ThreadGroup threadGroup = new ThreadGroup("torrenex agent");

	/**
	 * Logs what ends an agent thread instead of letting it reach the monitored program's output.
	 */
	public static final Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable t) {
			error(t);
		}
	};

	/**
	 * Writes a message of a log category (its database id) and level; the message carries its own line end.
	 */
	public static synchronized void write(int category, int level, String message) {
		System.err.print(PREFIX + message);
	}

	public static synchronized void info(String message) {
		System.err.println(PREFIX + message);
	}

	public static synchronized void error(Throwable t) {
		System.err.println(PREFIX + "Error: " + t);
		t.printStackTrace();
	}
}
