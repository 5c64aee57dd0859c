package com.torrenex.server;

import com.torrenex.database.DatabaseManager;
import com.torrenex.internal.DataConsolidator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InternalServicesTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@TempDir
	Path install;

	/**
	 * A consolidation run of a 30-day retention deletes the rows of the data database's table that are older
	 * and keeps the newer ones. The run is the one that schedule repeats every few hours.
	 */
	@Test
	void retentionDeletesOldRowsAndKeepsNewer() throws Exception {
		try (ServerTestSupport.Running server = ServerTestSupport.run(ServerTestSupport.settings(install))) {
			long now = System.currentTimeMillis();
			try (Connection connection = server.get(DatabaseManager.class).getConnection(false);
					Statement statement = connection.createStatement()) {
				statement.execute("create table samples (id int, time bigint)");
				PreparedStatement insert = connection.prepareStatement("insert into samples values (?, ?)");
				for (long[] row : new long[][] {{1, now - 31 * DAY}, {2, now - 29 * DAY}, {3, now}}) {
					insert.setLong(1, row[0]);
					insert.setLong(2, row[1]);
					insert.execute();
				}
			}
			Constructor<DataConsolidator> constructor = DataConsolidator.class.getDeclaredConstructor(String.class, String.class,
					DataConsolidator.RetentionPolicy2.class);
			constructor.setAccessible(true);
			DataConsolidator consolidator = constructor.newInstance("samples", "time", new DataConsolidator.RetentionPolicy2() {
				@Override
				protected int retentionDays() {
					return 30;
				}
			});
			Method consolidate = DataConsolidator.class.getDeclaredMethod("consolidate");
			consolidate.setAccessible(true);
			consolidate.invoke(consolidator);
			try (Connection connection = server.get(DatabaseManager.class).getConnection(false);
					Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery("select id from samples order by id")) {
				List<Integer> ids = new ArrayList<>();
				while (rows.next()) {
					ids.add(rows.getInt(1));
				}
				assertEquals(List.of(2, 3), ids);
			}
		}
	}

	/**
	 * The running server answers a heap_server marker in its install folder with an HPROF heap dump and a
	 * thread_server marker with a thread dump, both in profile/, and deletes the markers. The profiler runs one
	 * job at a time, so the heap dump is complete once the thread dump that was asked for after it is there.
	 */
	@Test
	void markerFilesGiveHeapAndThreadDumps() throws Exception {
		try (ServerTestSupport.Running server = ServerTestSupport.run(ServerTestSupport.settings(install))) {
			Path heap = install.resolve("profile/torrenex1.hprof");
			Path threads = install.resolve("profile/torrenex1.txt");
			await(Files.createFile(install.resolve("heap_server")), heap);
			await(Files.createFile(install.resolve("thread_server")), threads);
			byte[] header = new byte[18];
			System.arraycopy(Files.readAllBytes(heap), 0, header, 0, header.length);
			assertArrayEquals("JAVA PROFILE 1.0.2".getBytes(StandardCharsets.US_ASCII), header);
			String dump = Files.readString(threads);
			for (long end = System.currentTimeMillis() + 10000; !dump.contains("\tat ") && System.currentTimeMillis() < end; dump = Files.readString(threads)) {
				Thread.sleep(100); // the file exists before it is written
			}
			assertTrue(dump.contains("\"internal_profiler\""), dump);
			assertTrue(dump.contains("com.torrenex.agent.profiling.ThreadDumper.dump("), dump);
		}
	}

	private static void await(Path marker, Path result) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!Files.exists(result) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(Files.exists(result), result + " not written");
		assertFalse(Files.exists(marker), marker + " not deleted");
	}
}
