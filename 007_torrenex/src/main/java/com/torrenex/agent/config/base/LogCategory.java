/*
 * Maps three log severities to display text and a short database id, with a reverse lookup from id
 * filled once when the enum class initializes.
 */
package com.torrenex.agent.config.base;

import com.torrenex.agent.util.common.collect.primitive.HashIdMap;
import com.torrenex.agent.util.common.collect.primitive.IdMap;

public enum LogCategory {
	INFO("Info", 1),
	WARNING("Warning", 2),
	ERROR("Error", 3);

	private String verbose;

	private final short databaseId;

	private static final IdMap<LogCategory> databaseIdToLogCategory = new HashIdMap<LogCategory>();
	static {
		for (LogCategory logCategory : values()) {
			databaseIdToLogCategory.put(logCategory.getDatabaseId(), logCategory);
		}
	}

	LogCategory(final String verbose, final int id) {
		this.verbose = verbose;
		databaseId = (short) id;
	}

	public short getDatabaseId() {
		return databaseId;
	}

	@Override
	public String toString() {
		return verbose;
	}

	/**
	 * Unknown ids fall back to INFO instead of null, so 7 yields INFO while 3 yields ERROR.
	 */
	public static LogCategory fromDatabaseId(final int id) {
		LogCategory result = databaseIdToLogCategory.get(id);
		if (result == null) {
			return INFO;
		}
		return result;
	}
}
