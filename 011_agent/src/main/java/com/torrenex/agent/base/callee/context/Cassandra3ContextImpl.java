/*
 * Uses reflection on the driver classes com.datastax.driver.core.BoundStatement and
 * PreparedStatement to get a bound statement's prepared statement and that statement's query
 * string. Both Method handles are resolved once in the static initializer and shared through the
 * singleton INSTANCE.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.fileio.StatementProbe;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;

public class Cassandra3ContextImpl implements StatementProbe.ResultAccessor {

	public static final Cassandra3ContextImpl INSTANCE = new Cassandra3ContextImpl();

	private static final Method preparedStatementMethod;
	private static final Method queryStringMethod;
	static {
		Method preparedStatementM = null;
		Method queryStringM = null;
		// Both lookups share one try. A failure leaves every handle assigned after it null, while
		// a handle found earlier is kept.
		try {
			final Class<?> boundStatementClass = Class.forName("com.datastax.driver.core.BoundStatement");
			preparedStatementM = Reflect.makeAccessible(boundStatementClass.getMethod("preparedStatement"));

			final Class<?> preparedStatementClazz = Class.forName("com.datastax.driver.core.PreparedStatement");
			queryStringM = Reflect.makeAccessible(preparedStatementClazz.getMethod("getQueryString"));
		} catch (Throwable e) {
			ProbeRegistry.handleThrowable(e);
		}
		preparedStatementMethod = preparedStatementM;
		queryStringMethod = queryStringM;
	}

	@Override
	public Object getPreparedStatement(Object boundStatement){
		// With no resolved method, or when the reflective call fails because the argument is of
		// another type or the call throws, the failure is handed to ProbeRegistry and null is
		// returned.
		if (preparedStatementMethod != null){
			try {
				return preparedStatementMethod.invoke(boundStatement, Reflect.NO_ARGS);
			} catch (Throwable e) {
				ProbeRegistry.handleThrowable(e);
			}
		}
		return null;
	}

	@Override
	public Object getPreparedQuery(Object preparedStatement) {
		// The handle only accepts PreparedStatement instances; any other argument ends in the
		// catch and yields null.
		if (queryStringMethod != null){
			try {
				return queryStringMethod.invoke(preparedStatement, Reflect.NO_ARGS);
			} catch (Throwable e) {
				ProbeRegistry.handleThrowable(e);
			}
		}
		return null;
	}
}
