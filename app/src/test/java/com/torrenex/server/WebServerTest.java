package com.torrenex.server;

import com.google.inject.Key;
import com.google.inject.name.Names;
import com.torrenex.common.security.PasswordCodec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebServerTest {

	@TempDir
	Path install;

	/**
	 * The health check answers on its own port; /api and /doc serve the install folder's help pages and "/"
	 * the web application of the war. The integrationTest setting replaces the module's flag.
	 */
	@Test
	void servesHealthCheckHelpPagesAndWar() throws Exception {
		write(install.resolve("api/index.html"), "api help");
		write(install.resolve("doc/index.html"), "doc help");
		try (OutputStream out = Files.newOutputStream(install.resolve("torrenex.war")); ZipOutputStream war = new ZipOutputStream(out)) {
			war.putNextEntry(new ZipEntry("index.html"));
			war.write("web app".getBytes(StandardCharsets.UTF_8));
		}
		Map<String, String> settings = ServerTestSupport.settings(install);
		settings.put("integrationTest", "true");
		try (ServerTestSupport.Running server = ServerTestSupport.run(settings)) {
			assertTrue(server.get(Key.get(Boolean.class, Names.named("integrationTest"))));
			assertEquals("Alive", ServerTestSupport.get("http://127.0.0.1:" + settings.get("healthCheckPort") + "/any/path").trim());
			String web = "http://127.0.0.1:" + settings.get("httpPort");
			assertEquals("api help", ServerTestSupport.get(web + "/api/"));
			assertEquals("doc help", ServerTestSupport.get(web + "/doc/index.html"));
			assertEquals("web app", ServerTestSupport.get(web + "/"));
		}
	}

	/**
	 * With useHttps and no keystore the server generates a self-signed one; a web.pkcs12 in the data folder's
	 * ssl folder is taken instead, opened with the obfuscated keystorePassword.
	 */
	@Test
	void speaksHttpsWithGeneratedOrStoredKeystore() throws Exception {
		write(install.resolve("api/index.html"), "api help");
		Map<String, String> settings = ServerTestSupport.settings(install);
		settings.put("useHttps", "true");
		try (ServerTestSupport.Running ignored = ServerTestSupport.run(settings)) {
			assertTrue(Files.isRegularFile(install.resolve("data/ssl/self_signed.ks")));
			assertEquals("api help", httpsGet(settings.get("httpPort")).body);
		}

		Path ssl = install.resolve("data/ssl");
		Files.delete(ssl.resolve("self_signed.ks"));
		keytool(ssl.resolve("web.pkcs12"), "pkcs pass", "CN=stored key");
		settings = ServerTestSupport.settings(install);
		settings.put("useHttps", "true");
		settings.put("keystorePassword", PasswordCodec.obfuscate("pkcs pass"));
		try (ServerTestSupport.Running ignored = ServerTestSupport.run(settings)) {
			Response response = httpsGet(settings.get("httpPort"));
			assertEquals("api help", response.body);
			assertEquals("CN=stored key", response.certificate.getSubjectX500Principal().getName());
		}
	}

	private record Response(String body, X509Certificate certificate) {
	}

	private static Response httpsGet(String port) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		HttpsURLConnection connection = (HttpsURLConnection)ServerTestSupport.local("https", port, "/api/").openConnection();
		connection.setSSLSocketFactory(context.getSocketFactory());
		connection.setHostnameVerifier((host, session) -> true);
		try (InputStream in = connection.getInputStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return new Response(body, (X509Certificate)connection.getServerCertificates()[0]);
		}
	}

	private static void keytool(Path keystore, String password, String name) throws Exception {
		Files.createDirectories(keystore.getParent());
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore",
				keystore.toString(), "-storetype", "PKCS12", "-storepass", password, "-alias", "web", "-keyalg", "RSA", "-dname", name)
				.redirectErrorStream(true).start();
		process.getInputStream().readAllBytes();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	private static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}
}
