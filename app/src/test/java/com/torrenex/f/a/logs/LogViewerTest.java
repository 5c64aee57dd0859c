package com.torrenex.f.a.logs;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.rmi.api.LogServer;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.MarshalledObject;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogViewerTest {

	@TempDir
	Path folder;

	/**
	 * The log4j file log and its rolled-over file are listed; the log opened by an admin reaches the client as
	 * an RMI stub, whose first batch holds the file's lines, whose next ones the lines logged since, and whose
	 * stream the whole file. A viewer, and a path that was not listed, are refused.
	 */
	@Test
	void listsFetchesAndFollowsLogsAtTheirAccessLevel() throws Exception {
		String current = folder.resolve("server.log").toString();
		Files.writeString(folder.resolve("server.log.1"), "rolled\n");
		Logger logger = Logger.getLogger("logviewer");
		FileAppender appender = new FileAppender(new PatternLayout("%m%n"), current);
		logger.addAppender(appender);
		try {
			logger.info("first");
			logger.info("second");
			folder.resolve("server.log.1").toFile().setLastModified(System.currentTimeMillis() - 60000);
			LogServer server = new LogServer() {
			};
			LogSource source = new LogSource("logviewer", AccessLevel.ADMIN);
			LogFileService admin = new LogFileService(server, AccessLevel.ADMIN);
			assertEquals(List.of(current, folder.resolve("server.log.1").toString()),
					admin.listLogFiles(source).stream().map(LogFile::getPath).collect(Collectors.toList()));

			RemoteLogTailer tailer = (RemoteLogTailer)new MarshalledObject<>(admin.openLog(current)).get();
			try {
				assertTrue(Proxy.isProxyClass(tailer.getClass()), "not an RMI stub");
				LogBatch batch = tailer.fetchLines();
				assertTrue(batch.isReset());
				assertEquals(List.of("first", "second"), batch.getLines());

				logger.info("third");
				List<String> added = new ArrayList<>();
				long end = System.currentTimeMillis() + 20000;
				while (added.isEmpty() && System.currentTimeMillis() < end) {
					Thread.sleep(200);
					batch = tailer.fetchLines();
					assertFalse(batch.isReset());
					added.addAll(batch.getLines());
				}
				assertEquals(List.of("third"), added);
				try (InputStream in = RemoteInputStreamClient.wrap(tailer.openStream())) {
					assertEquals("first\nsecond\nthird\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			} finally {
				tailer.stopTailing();
			}

			LogFileService viewer = new LogFileService(server, AccessLevel.VIEWER);
			viewer.listLogFiles(source);
			SecurityException refusal = assertThrows(SecurityException.class, () -> viewer.openLog(current));
			assertTrue(refusal.getMessage().contains("Admin"), refusal.getMessage());
			assertThrows(SecurityException.class, () -> admin.openLog(folder.resolve("other.log").toString()));
		} finally {
			logger.removeAppender(appender);
			appender.close();
		}
	}
}
