package com.torrenex.shared.keystore;

import com.torrenex.common.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * The keystores of the web server, in the folder ssl of the data folder.
 */
public class KeystoreManager {

	/**
	 * The password of a generated keystore and its key.
	 */
	private static final String SELF_SIGNED_PASSWORD = "torrenex";

	public File getFile(String name) {
		return new File(new File(ServerConfig.getDataDirectory(), "ssl"), name);
	}

	/**
	 * Writes a JKS keystore with a new RSA key and a self-signed certificate for this host, made by the JDK's
	 * keytool.
	 */
	public void generateSelfSigned(File keystore) throws IOException, InterruptedException {
		keystore.getAbsoluteFile().getParentFile().mkdirs();
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore",
				keystore.getAbsolutePath(), "-storetype", "JKS", "-storepass", SELF_SIGNED_PASSWORD, "-keypass", SELF_SIGNED_PASSWORD, "-alias",
				"torrenex", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
				"CN=" + hostName()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
	}

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
