package com.torrenex.agent.base.util;

/**
 * The third-party library that an interception belongs to. The native instrumenter applies the
 * interceptions of a class in the order of their libraries' priorities; a later version of a
 * library comes after the earlier one.
 */
public enum InstrumentedLibrary {
	APACHE_4_HTTP,
	APACHE_5_HTTP,
	CASSANDRA_CONTEXT,
	CASSANDRA3_CONTEXT,
	GRPC,
	HIBERNATE_3,
	HIBERNATE_4,
	JAKARTA_JMS,
	JAKARTA_WS,
	JMS,
	KAFKA,
	LANG_CHAIN_4J,
	MONGO_SYNC,
	MONGO_3_ASYNC,
	MONGO_4_ASYNC,
	OKHTTP,
	REACTOR_CLIENT,
	SERVLET,
	JAKARTA_SERVLET,
	SPRING_AI,
	VERTX,
	WS,
	WS_APACHE3,
	WS_AXIS,
	WS_FIBER;

	/**
	 * @return the priority, at least 1; interceptions without a library have priority 0.
	 */
	public int getPriority() {
		return ordinal() + 1;
	}
}
