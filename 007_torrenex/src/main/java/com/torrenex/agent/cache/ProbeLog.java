/*
 * Static logging front end that forwards messages and errors to a replaceable sink, by default one
 * writing to AgentLog. Both flags come from one system property read once at class load. Any value
 * other than "off" makes the default sink log errors. "fail" also exits the JVM after every logged
 * error, whatever sink is installed.
 */
package com.torrenex.agent.cache;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.config.base.LogCategory;

public class ProbeLog {

	private static boolean debugEnabled = !"off".equals(System.getProperty("jprofiler.probeDebug", "off"));

	private static boolean failFast = "fail".equals(System.getProperty("jprofiler.probeDebug"));

	public interface Sink {

		boolean isEnabled();

		void log(LogCategory cat, int level, String msg);

		void logError(Throwable error);
	}

	private static class DefaultSink implements Sink {

		@Override
		public void log(LogCategory cat, int level, String msg) {
			AgentLog.write(cat.getDatabaseId(), level, msg + "\n");
		}

		@Override
		public void logError(Throwable error) {
			if (debugEnabled) {
				AgentLog.error(error);
			}
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

	}

	/**
	 * volatile, so a sink installed by setSink is seen by other threads.
	 */
	private static volatile Sink sink;

	static {
		sink = new DefaultSink();
	}

	public static void setSink(Sink sink) {
		ProbeLog.sink = sink;
	}

	public static boolean isEnabled() {
		return sink.isEnabled();
	}

	public static void log(LogCategory cat, int level, String msg) {
		sink.log(cat, level, msg);
	}

	public static void logError(Throwable error) {
		sink.logError(error);
		if (failFast) {
			System.exit(1);
		}
	}

}
