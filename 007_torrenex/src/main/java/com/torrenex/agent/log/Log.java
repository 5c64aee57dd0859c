package com.torrenex.agent.log;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.core.util.logging.LogCategory2;

/**
 * The agent's diagnostic log. A message has a level: up to {@link #MAX_LEVEL} it is written to the agent log,
 * higher levels are debugging detail that is left off.
 */
public class Log {

	public static final int MAX_LEVEL = 2;

	public static boolean isEnabled(LogCategory2 category, int level) {
		return level <= MAX_LEVEL;
	}

	/**
	 * The message is a format of String.format with the arguments; with newLine a line end is added.
	 */
	public static void log(LogCategory2 category, int level, boolean newLine, String format, Object... args) {
		if (isEnabled(category, level)) {
			String message = args.length == 0 ? format : String.format(format, args);
			AgentLog.write(category.ordinal(), level, newLine ? message + "\n" : message);
		}
	}
}
