package com.torrenex.server;

import com.torrenex.database.DatabaseOptimizer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The server on an external database (dbType=mysql), a MariaDB server named by the environment variables
 * TORRENEX_TEST_DB_URL, TORRENEX_TEST_DB_USER and TORRENEX_TEST_DB_PASSWORD, which .ci/run sets up. Its
 * tables are dropped first.
 */
class ExternalDatabaseTest {

	@TempDir
	Path install;

	/**
	 * The schema is created at version 9 with the tables of the licence keys, the additional telemetry and the
	 * transaction data, and the optimizer runs "optimize table" in its window, here the whole day from the first
	 * check on.
	 */
	@Test
	void startsOnExternalDatabaseAndOptimizesInItsWindow() throws Exception {
		String url = System.getenv("TORRENEX_TEST_DB_URL");
		assumeTrue(url != null || "true".equals(System.getenv("CI")), "no external database given");
		assertNotNull(url, "CI sets TORRENEX_TEST_DB_URL");
		String user = System.getenv("TORRENEX_TEST_DB_USER");
		String password = System.getenv("TORRENEX_TEST_DB_PASSWORD");
		try (Connection connection = DriverManager.getConnection(url, user, password); Statement statement = connection.createStatement()) {
			List<String> tables = new ArrayList<>();
			try (ResultSet result = statement.executeQuery("select table_name from information_schema.tables where table_schema = database()")) {
				while (result.next()) {
					tables.add(result.getString(1));
				}
			}
			for (String table : tables) {
				statement.execute("drop table `" + table + "`");
			}
			statement.execute("create table sampling_data (id bigint auto_increment primary key, nameId bigint)");
		}

		Map<String, String> settings = ServerTestSupport.settings(install);
		settings.put("dbType", "mysql");
		settings.put("externalDbUrl", url);
		settings.put("externalDbUser", user);
		settings.put("externalDbPassword", password);
		settings.put("externalDbDriver", "org.mariadb.jdbc.Driver");
		settings.put("dbOptimizeDays", "0");
		settings.put("dbOptimizeStartMinutes", "0");
		settings.put("dbOptimizeTimeFrame", "1440");
		try (ServerTestSupport.Running server = ServerTestSupport.run(settings)) {
			DatabaseOptimizer optimizer = server.get(DatabaseOptimizer.class);
			long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
			while (optimizer.getRunCount() == 0 && System.nanoTime() < end) {
				Thread.sleep(500);
			}
			assertTrue(optimizer.getRunCount() > 0, "the optimizer did not run");
			assertEquals(0, optimizer.getErrorCount());
		}
		try (Connection connection = DriverManager.getConnection(url, user, password); Statement statement = connection.createStatement()) {
			try (ResultSet result = statement.executeQuery("select version from schema_version")) {
				assertTrue(result.next());
				assertEquals(9, result.getInt(1));
			}
			try (ResultSet result = statement.executeQuery("select count(*) from information_schema.tables where table_schema = database()")) {
				assertTrue(result.next());
				assertEquals(9, result.getInt(1), "schema_version, sampling_data, the licence keys, additional_telemetry, the two transaction data tables, filter_set,"
						+ " snapshot, snapshot_names");
			}
			try (ResultSet result = statement.executeQuery("select count(*) from filter_set")) {
				assertTrue(result.next());
				assertEquals(1, result.getInt(1), "the default filter set");
			}
		}
	}
}
