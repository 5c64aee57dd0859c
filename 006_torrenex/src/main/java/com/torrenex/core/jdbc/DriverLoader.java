package com.torrenex.core.jdbc;

/**
 * Loads a JDBC driver class so that DriverManager knows it.
 */
public class DriverLoader {

	private DriverLoader() {
	}

	public static void load(String driverClassName) {
		try {
			Class.forName(driverClassName);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("JDBC driver " + driverClassName + " is not on the class path", e);
		}
	}
}
