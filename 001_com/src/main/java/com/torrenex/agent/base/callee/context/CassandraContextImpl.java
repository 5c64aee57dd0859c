package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.interceptor.ErrorLogger;
import com.torrenex.agent.base.hbase.CassandraContextSpec;
import com.torrenex.agent.base.util.reflect.MethodUtil;

import java.lang.reflect.Method;

/** Implementation of selected getter-style methods of the DataStax Cassandra driver in {@code com.datastax.oss.driver}. */
public class CassandraContextImpl implements CassandraContextSpec.CassandraContextSpec2 {

	/** The singleton instance of this class. */
	public static final CassandraContextImpl	INSTANCE			= new CassandraContextImpl();
	/** The {@code Method} 'getPreparedStatement' on a 'DefaultBoundStatement'. */
	private static final Method					preparedStatementMethod;
	/** The {@code Method} 'getQuery' on a 'PreparedStatement'. */
	private static final Method					queryMethod;
	/** The {@code Method} 'getQuery' on a 'DefaultSimpleStatement'. */
	private static final Method					simpleQueryMethod;

	static {
		Method m1 = null;
		Method m2 = null;
		Method m3 = null;
		// All three lookups share one try, so a failure leaves that method and every later one
		// null; a missing DefaultSimpleStatement still keeps the first two, while a missing
		// DefaultBoundStatement disables all three.
		try {
			m1 = MethodUtil.makeAccessible(Class.forName("com.datastax.oss.driver.internal.core.cql.DefaultBoundStatement").getMethod("getPreparedStatement"));
			m2 = MethodUtil.makeAccessible(Class.forName("com.datastax.oss.driver.api.core.cql.PreparedStatement").getMethod("getQuery"));
			m3 = MethodUtil.makeAccessible(Class.forName("com.datastax.oss.driver.internal.core.cql.DefaultSimpleStatement").getMethod("getQuery"));
		} catch (final Throwable t) {
			ErrorLogger.log(t);
		}
		preparedStatementMethod = m1;
		queryMethod = m2;
		simpleQueryMethod = m3;
	}

	@Override
	public Object getPreparedStatement(final Object dbBoundStatement) {
		// Returns null when the lookup failed at class init or the reflective call throws;
		// failures are logged, never rethrown.
		if (preparedStatementMethod != null) {
			try {
				return preparedStatementMethod.invoke(dbBoundStatement, MethodUtil.NO_ARGS);
			} catch (final Throwable t) {
				ErrorLogger.log(t);
			}
		}
		return null;
	}

	@Override
	public Object getQuery(final Object prepared) {
		// The same null fallback applies; the result is passed back as is.
		if (queryMethod != null) {
			try {
				return queryMethod.invoke(prepared, MethodUtil.NO_ARGS);
			} catch (final Throwable t) {
				ErrorLogger.log(t);
			}
		}
		return null;
	}

	@Override
	public Object getSimpleQuery(final Object simple) {
		// Only works for DefaultSimpleStatement instances; another statement type makes invoke
		// throw, which is logged and yields null.
		if (simpleQueryMethod != null) {
			try {
				return simpleQueryMethod.invoke(simple, MethodUtil.NO_ARGS);
			} catch (final Throwable t) {
				ErrorLogger.log(t);
			}
		}
		return null;
	}
}
