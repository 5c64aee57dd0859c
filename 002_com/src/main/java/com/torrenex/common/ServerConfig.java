package com.torrenex.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The server's settings. A key is read from the system property {@code torrenex.<key>}, else from
 * {@code torrenex.properties} in the install folder, else the caller's default applies. The install folder is
 * the system property {@code torrenex.baseDirectory}, else the working folder.
 */
public class ServerConfig {

	public static final String[] DB_TYPES = {"builtin", "mysql"};

	private static final String PROPERTY_PREFIX = "torrenex.";
	private static final String PROPERTIES_FILE = "torrenex.properties";

	private static File loadedFile;
	private static Properties fileProperties = new Properties();

	private ServerConfig() {
	}

	public static File getBaseDirectory() {
		return new File(System.getProperty(PROPERTY_PREFIX + "baseDirectory", System.getProperty("user.dir"))).getAbsoluteFile();
	}

	/**
	 * The setting dataDirectory, relative to the install folder unless absolute; "data" by default.
	 */
	public static File getDataDirectory() {
		File directory = new File(getString("dataDirectory", "data"));
		return directory.isAbsolute() ? directory : new File(getBaseDirectory(), directory.getPath());
	}

	/**
	 * The c3p0 configuration of the connection pools, in the install folder.
	 */
	public static File getConfigFile() {
		return new File(getBaseDirectory(), "c3p0-config.xml");
	}

	/**
	 * The web application, the setting warFile or torrenex.war in the install folder.
	 */
	public static File getWarFile() {
		File war = new File(getString("warFile", "torrenex.war"));
		return war.isAbsolute() ? war : new File(getBaseDirectory(), war.getPath());
	}

	public static String getString(String key, String defaultValue) {
		String value = System.getProperty(PROPERTY_PREFIX + key);
		return value != null ? value : getFileProperties().getProperty(key, defaultValue);
	}

	/**
	 * A value that may be stored obfuscated ({@code OBF:}); the caller decodes it.
	 */
	public static String getSecretString(String key, String defaultValue) {
		return getString(key, defaultValue);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static int getInt(String key, int defaultValue) {
		return (int)getLong(key, defaultValue);
	}

	public static long getLong(String key, long defaultValue) {
		String value = getString(key, null);
		if (value != null) {
			try {
				return Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				// the default applies
			}
		}
		return defaultValue;
	}

	private static synchronized Properties getFileProperties() {
		File file = new File(getBaseDirectory(), PROPERTIES_FILE);
		if (!file.equals(loadedFile)) {
			Properties properties = new Properties();
			if (file.isFile()) {
				try (InputStream in = Files.newInputStream(file.toPath()); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					properties.load(reader);
				} catch (IOException e) {
					throw new IllegalStateException("could not read " + file, e);
				}
			}
			fileProperties = properties;
			loadedFile = file;
		}
		return fileProperties;
	}
}
