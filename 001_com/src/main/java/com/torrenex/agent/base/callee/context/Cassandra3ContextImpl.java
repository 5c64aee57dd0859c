package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.interceptor.ErrorLogger;
import com.torrenex.agent.base.hbase.CassandraContextSpec;
import com.torrenex.agent.base.util.reflect.MethodUtil;

import java.lang.reflect.Method;

/** Implementation of {@link CassandraContextSpec} for the DataStax Cassandra driver in {@code com.datastax.driver.core}. */
public class Cassandra3ContextImpl implements CassandraContextSpec.Cassandra3ContextSpec {

	/** The singleton instance of this class. */
	public static final Cassandra3ContextImpl	INSTANCE	= new Cassandra3ContextImpl();
	/** The {@link Method} 'preparedStatement' on a {@code BoundStatement}. */
	private static final Method					preparedStatementMethod;
	/** The {@link Method} 'getQueryString' on a {@code PreparedStatement}. */
	private static final Method					queryStringMethod;

	static {
		Method m1 = null;
		Method m2 = null;
		// Both lookups share one try: a missing BoundStatement class leaves both methods null,
		// while a missing getQueryString leaves only the second null.
		try {
			m1 = MethodUtil.makeAccessible(Class.forName("com.datastax.driver.core.BoundStatement").getMethod("preparedStatement"));
			m2 = MethodUtil.makeAccessible(Class.forName("com.datastax.driver.core.PreparedStatement").getMethod("getQueryString"));
		} catch (final Throwable t) {
			ErrorLogger.log(t);
		}
		preparedStatementMethod = m1;
		queryStringMethod = m2;
	}

	/** {@inheritDoc} */
	@Override
	public Object getPreparedStatement(final Object boundStatement) {
		// With no method found, or when the reflective call throws, callers get null; failures are
		// logged rather than propagated.
		if (preparedStatementMethod != null) {
			try {
				return preparedStatementMethod.invoke(boundStatement, MethodUtil.NO_ARGS);
			} catch (final Throwable t) {
				ErrorLogger.log(t);
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Object getQueryString(final Object preparedStatement) {
		// Returns whatever getQueryString yields, unconverted; null when the lookup failed or the
		// call threw.
		if (queryStringMethod != null) {
			try {
				return queryStringMethod.invoke(preparedStatement, MethodUtil.NO_ARGS);
			} catch (final Throwable t) {
				ErrorLogger.log(t);
			}
		}
		return null;
	}
}
