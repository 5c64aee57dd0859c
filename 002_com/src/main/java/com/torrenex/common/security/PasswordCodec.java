package com.torrenex.common.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.eclipse.jetty.util.security.Password;

/**
 * Obfuscates passwords for the configuration files in Jetty's {@code OBF:} form and reads them back; hashes
 * users' passwords one way and checks a password against such a hash.
 */
public final class PasswordCodec {
	private static final String OBFUSCATED_PREFIX = "OBF:";
	private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int HASH_ITERATIONS = 10000;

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

	/**
	 * The hash that a user's password is stored as: a random salt and the password's key derived with it, as
	 * "salt:key" in Base64.
	 */
	public static String hash(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		Base64.Encoder encoder = Base64.getEncoder();
		return encoder.encodeToString(salt) + ":" + encoder.encodeToString(derive(password, salt));
	}

	/**
	 * Whether the password is the one that the hash was made of; a user without a hash has no password that
	 * matches.
	 */
	public static boolean matches(String password, String hash) {
		int colon = hash == null ? -1 : hash.indexOf(':');
		if (colon < 0) {
			return false;
		}
		Base64.Decoder decoder = Base64.getDecoder();
		byte[] key = derive(password, decoder.decode(hash.substring(0, colon)));
		return MessageDigest.isEqual(key, decoder.decode(hash.substring(colon + 1)));
	}

	private static byte[] derive(String password, byte[] salt) {
		try {
			return SecretKeyFactory.getInstance(HASH_ALGORITHM).generateSecret(new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, 256)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
