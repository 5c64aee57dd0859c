package com.torrenex.server.db;

import com.torrenex.database.DatabaseManager;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * The SQL that differs between the built-in H2 database and MySQL.
 */
public class SqlDialect {

	private static final SqlDialect H2 = new SqlDialect(false);
	private static final SqlDialect MYSQL = new SqlDialect(true);

	private final boolean mysql;

	private SqlDialect(boolean mysql) {
		this.mysql = mysql;
	}

	public static SqlDialect getInstance() {
		return DatabaseManager.isBuiltinDatabase() ? H2 : MYSQL;
	}

	/**
	 * Creates the table from "name(columns...)" unless it exists.
	 */
	public void createTable(Statement statement, String definition) throws SQLException {
		statement.execute("CREATE TABLE IF NOT EXISTS " + definition);
	}

	public void dropIndex(Statement statement, String table, String index) throws SQLException {
		statement.execute(mysql ? "DROP INDEX " + index + " ON " + table : "DROP INDEX " + index);
	}
}
