/*
 * Validates license key strings and turns a set of keys into a licensed VM count. A full key has
 * the shape "F-<product>-<count>-<field>-<digest>". An expiring key adds a "YYYY.MM.DD-<number>"
 * segment before the digest. validateKey picks the shape by regex, then checkKey tests the product
 * code, compares the digest with a salted CRC32 checksum of everything before it, and for expiring
 * keys checks the date. parseKeys and summarize both build on validateKey, and summarize adds up
 * the count fields into a LicenseTally.
 */
package com.torrenex.license;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.slf4j.Logger;

public class LicenseKeys {

	private static final String PRODUCT_BASE = "1";
	private static final String PRODUCT_CODE_STANDARD = "21";
	private static final String PRODUCT_CODE_ENTERPRISE = "31";

	/**
	 * Group 1 is the checked part (everything before the digest), group 2 the product code and
	 * group 3 the digest, which may itself contain dashes since it matches ".*".
	 */
	private static final Pattern FULL_KEY_PATTERN = Pattern.compile("(F-(\\d+)-\\d+-[^-]+)-(.*)");
	/**
	 * Groups 3 to 5 hold year, month and day, group 6 is matched but not read, and group 7 is the
	 * digest; the date sits inside group 1, so the checksum covers it.
	 */
	private static final Pattern EXPIRING_KEY_PATTERN = Pattern.compile("(E-(\\d+)-\\d+-[^-]+-(\\d{4})\\.(\\d{2})\\.(\\d{2})-(\\d+))-(.*)");

	/**
	 * One checksum segment is produced per salt, in this order, and the segments are concatenated.
	 */
	private static final String[] CHECKSUM_SALTS = new String[] { "SALT_PLACEHOLDER_1", "SALT_PLACEHOLDER_2" };
	/**
	 * Group 1 is the second number, the count field that follows the product code.
	 */
	private static final Pattern VM_COUNT_PATTERN = Pattern.compile("[FE]-\\d+-(\\d+)");

	private LicenseKeys() {
		// no instantiation for static helper class
	}

	/**
	 * Splits s on any whitespace and drops empty pieces, so "A  B\nC" yields three keys. Throws
	 * when there is no key at all, on the first key that fails validateKey, or on a key already in
	 * alreadySpecifiedLicenseKeys; a null list skips that last check.
	 */
	public static List<String> parseKeys(String s, List<String> alreadySpecifiedLicenseKeys) throws IllegalArgumentException {
		ArrayList<String> list = Lists.newArrayList(Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().trimResults().split(s));
		if (list.isEmpty()) {
			throw new IllegalArgumentException("No key was specified");
		}
		for (String key : list) {
			validateKey(key);
			if (alreadySpecifiedLicenseKeys != null && alreadySpecifiedLicenseKeys.contains(key)) {
				throw new IllegalArgumentException("The key " + key + " has already been added.");
			}
		}
		return list;
	}

	/**
	 * Returns the count field, or 0 when the key has none or its digits overflow an int.
	 */
	private static int parseVmCount(String key) {
		Matcher matcher = VM_COUNT_PATTERN.matcher(key);
		if (matcher.find()) {
			try {
				return Integer.parseInt(matcher.group(1));
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Returns normally for a good key; otherwise throws IllegalArgumentException with a
	 * user-facing message for a malformed key, a different product, a wrong digest or an expired
	 * date.
	 */
	public static void validateKey(String key) throws IllegalArgumentException {
		Matcher matcher = FULL_KEY_PATTERN.matcher(key);
		if (matcher.matches()) {
			checkKey(key, matcher.group(1), matcher.group(2), matcher.group(3), null);
		} else {
			matcher = EXPIRING_KEY_PATTERN.matcher(key);
			if (matcher.matches()) {
				String id = matcher.group(1);
				String productCode = matcher.group(2);
				String year = matcher.group(3);
				String month = matcher.group(4);
				String day = matcher.group(5);
				// follow digest group if you add additional group
				String digest = matcher.group(7);
				try {
					// Expiry is the start of the day after the stated date in the default time
					// zone, so a key dated D stays valid through all of D; Calendar is lenient by
					// default, so an out-of-range month or day rolls over instead of failing.
					Calendar inclusiveTime = Calendar.getInstance();
					inclusiveTime.set(Calendar.YEAR, Integer.parseInt(year));
					inclusiveTime.set(Calendar.MONTH, Integer.parseInt(month) - 1);
					inclusiveTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
					inclusiveTime.set(Calendar.HOUR_OF_DAY, 0);
					inclusiveTime.set(Calendar.MINUTE, 0);
					inclusiveTime.set(Calendar.SECOND, 0);
					inclusiveTime.add(Calendar.DAY_OF_YEAR, 1);
					checkKey(key, id, productCode, digest, inclusiveTime.getTime());
					return;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			throw new IllegalArgumentException("The key " + key + " has the wrong format.");
		}
	}

	private static void checkKey(String key, String id, String productCode, String digest, Date inclusiveExpirationDate) throws IllegalArgumentException {
		// Only the product codes "21" and "31" are accepted.
		if (!productCode.equals(PRODUCT_CODE_STANDARD) && !productCode.equals(PRODUCT_CODE_ENTERPRISE)) {
			throw new IllegalArgumentException("The key " + key + " belongs to a different product.");
		}
		// Exact string comparison, so a change of case or a single wrong character makes the key
		// invalid.
		if (!digest.equals(computeChecksum(id))) {
			throw new IllegalArgumentException("The key " + key + " is invalid. Please check for typos.");
		}
		if (inclusiveExpirationDate != null && inclusiveExpirationDate.before(new Date())) {
			throw new IllegalArgumentException("The key " + key + " has expired.");
		}
	}

	/**
	 * For each salt, takes a CRC32 over the text's default-charset bytes followed by the salt's
	 * bytes and writes it unpadded in base 32 (0-9, a-v), so each segment is one to seven
	 * characters.
	 */
	private static String computeChecksum(String str) {
		final StringBuilder sb = new StringBuilder();
		final CRC32 crc = new CRC32();
		for (String salt : CHECKSUM_SALTS) {
			crc.reset();
			crc.update(str.getBytes());
			crc.update(salt.getBytes());
			final String v = Long.toString(crc.getValue(), 32);
			for (int i = 0; i < v.length(); i++) {
				// avoid characters that are hard to distinguish
				char ch = v.charAt(i);
				// w, x, y and z lie outside the base-32 alphabet, so a replacement can never be
				// mistaken for an untouched digit.
				switch (ch) {
				case '0':
					ch = 'w';
					break;
				case '1':
					ch = 'y';
					break;
				case 'o':
					ch = 'x';
					break;
				case 'l':
					ch = 'z';
					break;
				}
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * True for full keys whose product code starts with 2 and for every expiring key.
	 */
	private static boolean isPermanentKey(String key) {
		return key.startsWith("F-2") || key.startsWith("E-");
	}

	/**
	 * True for full keys whose product code starts with 3, as the enterprise code "31" does.
	 */
	private static boolean isAdditionalVmKey(String key) {
		return key.startsWith("F-3");
	}

	/**
	 * Text from the first tab onward is ignored. With logKeyValidation true, a failing key throws
	 * before it is counted and is only logged, and only if logger is non-null; with it false,
	 * every key is counted unchecked. Additional-VM counts join the total only when a permanent
	 * key is present: F-21-5-… plus F-31-3-… gives total 8 and additional 3, while F-31-3-… alone
	 * gives total 0 and additional 3.
	 */
	public static LicenseTally summarize(Collection<String> licenseKeys, boolean logKeyValidation, Logger logger) {
		int vmKeys = 0;
		int additionalVmKeys = 0;
		boolean hasPermanentKey = false;
		for (String key : licenseKeys) {
			int pos = key.indexOf('\t');
			if (pos > -1) {
				key = key.substring(0, pos);
			}
			try {
				if (logKeyValidation) {
					LicenseKeys.validateKey(key);
				}
				if (isAdditionalVmKey(key)) {
					additionalVmKeys += parseVmCount(key);
				} else {
					vmKeys += parseVmCount(key);
				}
				if (isPermanentKey(key)) {
					hasPermanentKey = true;
				}
			} catch (IllegalArgumentException e) {
				if (logger != null) {
					logger.error(e.getMessage());
				}
			}
		}
		if (hasPermanentKey) {
			vmKeys += additionalVmKeys;
		}
		return new LicenseTally(vmKeys, additionalVmKeys, hasPermanentKey);
	}

	/**
	 * Immutable result of summarize; total already includes additional whenever permanent is true.
	 */
	public static class LicenseTally {
		private final int total;
		private final int additional;
		private final boolean permanent;

		public LicenseTally(int vmCount, int additionalVms, boolean hasPermanentKey) {
			permanent = hasPermanentKey;
			additional = additionalVms;
			total = vmCount;
		}

		public int getTotal() {
			return total;
		}

		public int getAdditional() {
			return additional;
		}

		public boolean isPermanent() {
			return permanent;
		}
	}
}
