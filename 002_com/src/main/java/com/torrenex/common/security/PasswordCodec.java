package com.torrenex.common.security;

import org.eclipse.jetty.util.security.Password;

/**
 * Obfuscates passwords for the configuration files in Jetty's {@code OBF:} form and reads them back.
 */
public final class PasswordCodec {
	private static final String OBFUSCATED_PREFIX = "OBF:";

	private PasswordCodec() {
	}

	public static String obfuscate(String password) {
		return Password.obfuscate(password);
	}

	/**
	 * A value that starts with {@code OBF:} is obfuscated and is given back in plain text; any other value is
	 * taken as plain.
	 */
	public static String decode(String value) {
		return value.startsWith(OBFUSCATED_PREFIX) ? Password.deobfuscate(value) : value;
	}
}
