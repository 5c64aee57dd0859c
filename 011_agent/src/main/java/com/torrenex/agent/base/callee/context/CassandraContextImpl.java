/*
 * Uses reflection on the driver classes under com.datastax.oss to read three things: the prepared
 * statement behind a DefaultBoundStatement, the query of a PreparedStatement, and the query of a
 * DefaultSimpleStatement. The three Method handles are resolved once in the static initializer and
 * shared through INSTANCE. Each accessor returns null when its handle is missing or the reflective
 * call fails.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.fileio.StatementProbe;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;

public class CassandraContextImpl implements StatementProbe.StatementAccessor {

	public static final CassandraContextImpl INSTANCE = new CassandraContextImpl();

	private static final Method preparedStatementMethod;
	private static final Method queryMethod;
	private static final Method simpleQueryMethod;
	static {
		Method preparedStatementM = null;
		Method queryM = null;
		Method simpleQueryM = null;
		// The lookups run in order inside one try. A failure leaves that handle and all later ones
		// null, while earlier ones are kept.
		try {
			final Class<?> boundStatementClass = Class.forName("com.datastax.oss.driver.internal.core.cql.DefaultBoundStatement");
			preparedStatementM = Reflect.makeAccessible(boundStatementClass.getMethod("getPreparedStatement"));

			final Class<?> preparedStatementClazz = Class.forName("com.datastax.oss.driver.api.core.cql.PreparedStatement");
			queryM = Reflect.makeAccessible(preparedStatementClazz.getMethod("getQuery"));

			final Class<?> defaultSimpleStatementClazz = Class.forName("com.datastax.oss.driver.internal.core.cql.DefaultSimpleStatement");
			simpleQueryM = Reflect.makeAccessible(defaultSimpleStatementClazz.getMethod("getQuery"));
		} catch (Throwable e) {
			ProbeRegistry.handleThrowable(e);
		}
		preparedStatementMethod = preparedStatementM;
		queryMethod = queryM;
		simpleQueryMethod = simpleQueryM;
	}

	@Override
	public Object getBoundStatement(Object statement){
		// Returns the result of getPreparedStatement on the argument. The invoke succeeds only for
		// a DefaultBoundStatement or a subtype; any other argument is passed to ProbeRegistry and
		// yields null.
		if (preparedStatementMethod != null){
			try {
				return preparedStatementMethod.invoke(statement, Reflect.NO_ARGS);
			} catch (Throwable e) {
				ProbeRegistry.handleThrowable(e);
			}
		}
		return null;
	}

	@Override
	public Object getStatementQuery(Object statement) {
		// Only PreparedStatement implementations are accepted by this handle; other statement
		// types end in the catch.
		if (queryMethod != null){
			try {
				return queryMethod.invoke(statement, Reflect.NO_ARGS);
			} catch (Throwable e) {
				ProbeRegistry.handleThrowable(e);
			}
		}
		return null;
	}

	@Override
	public Object getSimpleStatement(Object statement) {
		// The handle belongs to DefaultSimpleStatement, so only that class or a subtype returns a
		// query here.
		if (simpleQueryMethod != null){
			try {
				return simpleQueryMethod.invoke(statement, Reflect.NO_ARGS);
			} catch (Throwable e) {
				ProbeRegistry.handleThrowable(e);
			}
		}
		return null;
	}

}
