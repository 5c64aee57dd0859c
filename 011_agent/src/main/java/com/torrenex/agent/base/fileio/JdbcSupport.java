/*
 * Offers static JDBC type checks and lookups that work whether or not java.sql is available. The
 * implementation is picked once, when the class initializes. JdbcApiSupport uses the java.sql and
 * javax.sql types directly. NoJdbcSupport is used when java.sql.Connection cannot be loaded. The
 * base class, whose methods answer false, null or an empty string, is used when setting up
 * JdbcApiSupport fails. Every static method delegates to that one instance.
 */
package com.torrenex.agent.base.fileio;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.probe.loading.ClassDefiner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.sql.DataSource;

public class JdbcSupport {

	private static JdbcSupport INSTANCE = createSupport();

	/**
	 * On runtimes whose version does not start with 1., JdbcApiSupport is defined again through
	 * ClassDefiner from the agent path in the defining loader. A null class or any thrown error
	 * falls back to the base class, and the error's stack trace is printed.
	 */
	private static JdbcSupport createSupport() {
		String version = System.getProperty("java.version");
		try {
			// runtimes with a "1." version always have java.sql; later ones may not
			if (version.startsWith("1.")) {
				return new JdbcApiSupport();
			}
			try {
				// Loading Connection through the defining loader tests whether java.sql is visible
				// there before any class that needs it is defined.
				ClassDefiner.definingLoader().loadClass("java.sql.Connection");
			} catch (Throwable error) {
				return new NoJdbcSupport();
			}
			Class cls = ClassDefiner.defineClass(JdbcApiSupport.class.getName(), Agent.getAgentPath(), ClassDefiner.definingLoader());
			if (cls != null) {
				return (JdbcSupport) cls.newInstance();
			}
		} catch (Throwable error) {
			error.printStackTrace();
		}
		return new JdbcSupport();
	}

	public static boolean isConnection(Object object) {
		return INSTANCE.isConnectionObject(object);
	}

	public static boolean isStatement(Object object) {
		return INSTANCE.isStatementObject(object);
	}

	public static boolean isStatementClass(Class clazz) {
		return INSTANCE.isStatementType(clazz);
	}

	public static boolean isPreparedStatement(Object object) {
		return INSTANCE.isPreparedStatementObject(object);
	}

	/**
	 * Passes on whatever Statement.getConnection throws; the fallback implementations return null.
	 */
	public static Object getStatementConnection(Object object) throws Exception {
		return INSTANCE.unwrapConnection(object);
	}

	/**
	 * Reads the URL from the connection's metadata; the fallback implementations return an empty
	 * string.
	 */
	public static String getUrl(Object object) throws Exception {
		return INSTANCE.readUrl(object);
	}

	public static boolean isDataSourceClass(Class clazz) {
		return INSTANCE.isDataSource(clazz);
	}

	protected boolean isDataSource(Class clazz) {
		return false;
	}

	protected boolean isStatementType(Class clazz) {
		return false;
	}

	protected boolean isConnectionObject(Object object) {
		return false;
	}

	protected boolean isStatementObject(Object object) {
		return false;
	}

	protected boolean isPreparedStatementObject(Object object) {
		return false;
	}

	protected Object unwrapConnection(Object object) throws Exception {
		return null;
	}

	protected String readUrl(Object object) throws Exception {
		return "";
	}

	public static class JdbcApiSupport extends JdbcSupport {
		@Override
		protected boolean isStatementType(Class clazz) {
			return Statement.class.isAssignableFrom(clazz);
		}

		@Override
		protected boolean isDataSource(Class clazz) {
			return DataSource.class.isAssignableFrom(clazz);
		}

		@Override
		protected boolean isConnectionObject(Object object) {
			return object instanceof Connection;
		}

		@Override
		protected boolean isStatementObject(Object object) {
			return object instanceof Statement;
		}

		@Override
		protected boolean isPreparedStatementObject(Object object) {
			return object instanceof PreparedStatement;
		}

		@Override
		protected Object unwrapConnection(Object object) throws Exception {
			return ((Statement) object).getConnection();
		}

		@Override
		protected String readUrl(Object object) throws Exception {
			return ((Connection) object).getMetaData().getURL();
		}
	}

	/**
	 * These overrides give the same answers as the base defaults, and isDataSource and
	 * isStatementType are inherited, so they also answer false.
	 */
	public static class NoJdbcSupport extends JdbcSupport {
		@Override
		protected boolean isConnectionObject(Object object) {
			return false;
		}

		@Override
		protected boolean isStatementObject(Object object) {
			return false;
		}

		@Override
		protected boolean isPreparedStatementObject(Object object) {
			return false;
		}

		@Override
		protected Object unwrapConnection(Object object) throws Exception {
			return null;
		}

		@Override
		protected String readUrl(Object object) throws Exception {
			return "";
		}
	}
}
