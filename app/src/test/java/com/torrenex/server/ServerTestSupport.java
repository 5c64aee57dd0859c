package com.torrenex.server;

import com.google.inject.Key;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Starts the server in this VM with settings given as torrenex.* system properties, on free loopback ports
 * and an install folder of the test's own.
 */
final class ServerTestSupport {

	private ServerTestSupport() {
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The settings of a server in the install folder, with a data folder that exists.
	 */
	static Map<String, String> settings(Path installFolder) throws IOException {
		Files.createDirectories(installFolder.resolve("data"));
		Map<String, String> settings = new LinkedHashMap<>();
		settings.put("baseDirectory", installFolder.toString());
		settings.put("httpPort", String.valueOf(freePort()));
		settings.put("healthCheckPort", String.valueOf(freePort()));
		settings.put("remoteServerPort", String.valueOf(freePort()));
		return settings;
	}

	/**
	 * Starts the server with the settings, which stay set until it is closed.
	 */
	static Running run(Map<String, String> settings) {
		ServerMain server = start(settings);
		if (server == null) {
			clear(settings);
		}
		assertNotNull(server, "the server did not start");
		return new Running(server, settings);
	}

	/**
	 * Starts the server with the settings and gives null when it does not start; the settings are cleared.
	 */
	static ServerMain start(Map<String, String> settings) {
		settings.forEach((key, value) -> System.setProperty("torrenex." + key, value));
		return ServerMain.start();
	}

	static void clear(Map<String, String> settings) {
		settings.keySet().forEach(key -> System.clearProperty("torrenex." + key));
	}

	record Running(ServerMain server, Map<String, String> settings) implements AutoCloseable {
		<T> T get(Class<T> type) {
			return server.getInjector().getInstance(type);
		}

		<T> T get(Key<T> key) {
			return server.getInjector().getInstance(key);
		}

		@Override
		public void close() {
			try {
				server.stop();
			} finally {
				clear(settings);
			}
		}
	}

	static String get(String url) throws IOException {
		try (InputStream in = URI.create(url).toURL().openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static URL local(String scheme, String port, String path) throws IOException {
		return URI.create(scheme + "://127.0.0.1:" + port + path).toURL();
	}
}
