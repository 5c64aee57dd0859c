package com.torrenex.f.a.logs;

import com.torrenex.data.user.AccessLevel;

import java.io.Serializable;

/**
 * A log that can be viewed: the file appenders of a log4j logger (the root logger for a null name), and the
 * access level that a user needs to read them.
 */
public class LogSource implements Serializable {

	private final String loggerName;
	private final AccessLevel accessLevel;

	public LogSource(String loggerName, AccessLevel accessLevel) {
		this.loggerName = loggerName;
		this.accessLevel = accessLevel;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public AccessLevel getAccessLevel() {
		return accessLevel;
	}
}
