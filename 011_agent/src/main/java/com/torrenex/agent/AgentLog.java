package com.torrenex.agent;

import com.torrenex.agent.base.util.log.DiagnosticLevel;
import com.torrenex.agent.logging.LogSettings;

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

	/**
	 * Logs a message or a throwable of a subsystem at a verbosity, if the settings enable it; an error is always logged.
	 */
	public static void log(DiagnosticLevel level, int verbosity, boolean error, Object message) {
		if (error || LogSettings.isEnabled(level, verbosity)) {
			if (message instanceof Throwable) {
				error((Throwable) message);
			} else {
				info(String.valueOf(message));
			}
		}
	}

	/**
	 * Logs a message given as a format with its arguments (see {@link String#format}).
	 */
	public static void log(DiagnosticLevel level, int verbosity, boolean error, String format, Object... args) {
		if (error || LogSettings.isEnabled(level, verbosity)) {
			info(String.format(format, args).trim());
		}
	}
}
