package com.torrenex.server;

import com.torrenex.common.config.ConfigStore;
import com.torrenex.common.security.PasswordCodec;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import org.h2.tools.Backup;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class ServerStartTest {

	private static final String CONSOLE_LAUNCHER = "install4j.com.torrenex.server.ServerMain_torrenex_console";
	private static final String[] CONFIG_TABLES = {"ADDITIONAL_TELEMETRY", "ADDITIONAL_TELEMETRY_FORMAT", "FILTER_SET", "GLOBAL_CONFIG", "GROUP_CONFIG",
			"LICENSE_KEYS", "TELEMETRY_LIST_IDS", "THRESHOLD_CUSTOM", "UPDATE_CHECK", "USER", "VM", "VM_INSTANCE"};

	@TempDir
	Path install;

	/**
	 * A data folder, named in torrenex.properties, holding torrenex.bak, a backup of a version 5 database that
	 * still keeps the config tables: the console launcher restores it, moves the config tables into the new
	 * config database, migrates both to version 9, and shuts both down when the process is stopped. A system
	 * property wins over the file.
	 */
	@Test
	void consoleLauncherRestoresMigratesAndShutsDown() throws Exception {
		Path data = Files.createDirectories(install.resolve("store"));
		writeVersion5Backup(data.resolve("torrenex.bak"));
		Map<String, String> settings = ServerTestSupport.settings(install);
		Files.writeString(install.resolve("torrenex.properties"), "dataDirectory=store\nhealthCheckPort=" + ServerTestSupport.freePort() + "\n");

		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path")));
		settings.forEach((key, value) -> command.add("-Dtorrenex." + key + "=" + value));
		command.add(CONSOLE_LAUNCHER);
		Path log = install.resolve("server.log");
		Process process = new ProcessBuilder(command).directory(install.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		try {
			awaitAlive(process, settings.get("healthCheckPort"), log);
		} finally {
			process.destroy();
			assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		}
		String output = Files.readString(log);
		assertTrue(output.contains("Shutting down database"), output);
		assertFalse(Files.exists(data.resolve("torrenex.lock.db")), "torrenex still open");
		assertFalse(Files.exists(data.resolve("config.lock.db")), "config still open");
		assertFalse(Files.exists(data.resolve("torrenex.bak")));
		assertFalse(Files.exists(data.resolve("initConfig.sql")));

		try (Connection connection = open(data, "torrenex"); Statement statement = connection.createStatement()) {
			assertEquals(9, intValue(statement, "select version from schema_version"));
			int nameId = intValue(statement, "select id from transaction_names where type=0 and value='sampled' and mark");
			assertEquals(nameId, intValue(statement, "select nameId from sampling_data"));
			assertEquals(127, intValue(statement, "select type from transaction_names where value='old'"));
		}
		try (Connection connection = open(data, "config"); Statement statement = connection.createStatement()) {
			assertEquals(9, intValue(statement, "select version from schema_version"));
			assertEquals(1, intValue(statement, "select count(*) from vm_names where value='vm one'"));
		}
	}

	/**
	 * A config database of version 7 is taken down to 9: the XML contents are normalized, the users and the
	 * global configuration as the encoder wrote them become what the beans read, and vm_names gets its mark
	 * column.
	 */
	@Test
	void migratesConfigDatabaseFromVersion7() throws Exception {
		Map<String, String> settings = ServerTestSupport.settings(install);
		Path data = install.resolve("data");
		try (Connection connection = open(data, "config"); Statement statement = connection.createStatement()) {
			statement.execute("create table schema_version (version int)");
			statement.execute("insert into schema_version values (7)");
			for (String table : new String[] {"user", "global_config", "group_config", "filter_set"}) {
				statement.execute("create table " + table + " (id bigint auto_increment primary key, content mediumtext)");
			}
			statement.execute("insert into group_config (content) values ('<group>  two \n words <name> x </name></group>')");
			User user = new User("old", "Old User", PasswordCodec.hash("secret"), "old@localhost", AccessLevel.ADMIN);
			user.setGroupNames(new ArrayList<>(List.of("")));
			GlobalConfig config = new GlobalConfig();
			config.setSmtpConfig(new SmtpConfig());
			try (PreparedStatement insert = connection.prepareStatement("insert into user (content) values (?)");
					PreparedStatement insertConfig = connection.prepareStatement("insert into global_config (content) values (?)")) {
				insert.setString(1, encoded(user));
				insert.execute();
				insertConfig.setString(1, encoded(config));
				insertConfig.execute();
			}
			statement.execute("create table vm_names (id int, value varchar(100))");
			statement.execute("insert into vm_names values (1, 'vm one')");
		}
		try (ServerTestSupport.Running server = ServerTestSupport.run(settings)) {
			User migrated = server.get(UserManager.class).getByLoginName("old");
			assertTrue(PasswordCodec.matches("secret", migrated.getPasswordHash()));
			assertEquals(List.of(""), migrated.getGroupNames());
			assertNotNull(server.get(ConfigStore.class).getConfig(false).getSmtpConfig());
		}
		try (Connection connection = open(data, "config"); Statement statement = connection.createStatement()) {
			assertEquals(9, intValue(statement, "select version from schema_version"));
			try (ResultSet result = statement.executeQuery("select content from group_config")) {
				assertTrue(result.next());
				assertEquals("<group>two words<name>x</name></group>", result.getString(1));
			}
			assertEquals(1, intValue(statement, "select count(*) from vm_names where mark"));
		}
	}

	/**
	 * A database written by a newer version, or an unknown database type, stops the start.
	 */
	@Test
	void refusesNewerSchemaAndUnknownDatabaseType() throws Exception {
		Map<String, String> settings = ServerTestSupport.settings(install);
		try (Connection connection = open(install.resolve("data"), "torrenex"); Statement statement = connection.createStatement()) {
			statement.execute("create table schema_version (version int)");
			statement.execute("insert into schema_version values (10)");
		}
		try {
			assertNull(ServerTestSupport.start(settings));
			settings.put("dbType", "oracle");
			assertNull(ServerTestSupport.start(settings));
		} finally {
			ServerTestSupport.clear(settings);
		}
	}

	private static void writeVersion5Backup(Path backup) throws SQLException {
		Path scratch = backup.getParent().resolveSibling("scratch");
		try (Connection connection = open(scratch, "torrenex"); Statement statement = connection.createStatement()) {
			statement.execute("create table schema_version (version int)");
			statement.execute("insert into schema_version values (5)");
			statement.execute("create table transaction_names (id int auto_increment primary key, value varchar(1000))");
			statement.execute("create index transaction_index on transaction_names (value)");
			statement.execute("create table sampling_names (id int primary key, value varchar(1000))");
			statement.execute("create table snapshot_names (id int primary key, value varchar(1000))");
			statement.execute("create table sampling_data (id int auto_increment primary key, transactionType tinyint, nameId int)");
			statement.execute("insert into transaction_names (value) values ('old')");
			statement.execute("insert into sampling_names values (7, 'sampled')");
			statement.execute("insert into sampling_data (nameId) values (7)");
			for (String table : CONFIG_TABLES) {
				statement.execute("create table " + table + " (id int)");
			}
			statement.execute("create table vm_names (id int, value varchar(100))");
			statement.execute("insert into vm_names values (1, 'vm one')");
		}
		Backup.execute(backup.toString(), scratch.toString(), "torrenex", true);
	}

	private static String encoded(Object bean) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XMLEncoder encoder = new XMLEncoder(out)) {
			encoder.writeObject(bean);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static Connection open(Path folder, String name) throws SQLException {
		return DriverManager.getConnection("jdbc:h2:file:" + folder.toAbsolutePath() + "/" + name + ";MV_STORE=FALSE", "sa", "");
	}

	private static int intValue(Statement statement, String query) throws SQLException {
		try (ResultSet result = statement.executeQuery(query)) {
			assertTrue(result.next(), query);
			return result.getInt(1);
		}
	}

	private static void awaitAlive(Process process, String port, Path log) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
		while (System.nanoTime() < end) {
			if (!process.isAlive()) {
				fail("the server ended: " + Files.readString(log));
			}
			try {
				if (ServerTestSupport.get("http://127.0.0.1:" + port + "/").trim().equals("Alive")) {
					return;
				}
			} catch (java.io.IOException e) {
				Thread.sleep(300);
			}
		}
		fail("the server did not answer: " + Files.readString(log));
	}
}
