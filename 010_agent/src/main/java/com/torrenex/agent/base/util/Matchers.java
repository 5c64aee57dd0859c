/*
 * Static matching helpers for interception filters. They compare text by a match mode, compare a
 * primitive array argument with a parsed list of values, and check a field value against an
 * inclusive range through native readers. Filters are built once as StringMatch and ParamSpec
 * objects holding already-parsed values, and the package-level match methods then run on each
 * value, turning any exception into false. Calls into AgentCallbacks record a failure in the
 * static lastError, which takeLastError formats and clears; there is one slot for all callers, so
 * only the latest failure is kept.
 */
package com.torrenex.agent.base.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class Matchers {

	/**
	 * MODE_FIELD selects the field range check in matchesParam, and the MATCH_ codes serve both
	 * matches for text and matchesArguments for value lists.
	 */
	public static final int MODE_FIELD = 1;
	public static final int MATCH_CONTAINS = 2;
	public static final int MATCH_STARTS_WITH = 3;
	public static final int MATCH_ENDS_WITH = 4;
	public static final int MATCH_EQUALS = 5;
	public static final int MATCH_REGEX = 6;
	public static final int MODE_ALL = 7;
	public static final int MODE_ANY = 8;
	public static final int MODE_NONE = 9;
	public static final int MODE_SIZE_LIMIT = 10;
	
	public static final int TYPE_BOOLEAN = 4;
	public static final int TYPE_CHAR = 5;
	public static final int TYPE_FLOAT = 6;
	public static final int TYPE_DOUBLE = 7;
	public static final int TYPE_BYTE = 8;
	public static final int TYPE_SHORT = 9;
	public static final int TYPE_INT = 10;
	public static final int TYPE_LONG = 11;
	
	private static native boolean getBooleanField(Object obj, Class cls, boolean[] errorPtr);
	private static native char getCharField(Object obj, Class cls, boolean[] errorPtr);
	private static native float getFloatField(Object obj, Class cls, boolean[] errorPtr);
	private static native double getDoubleField(Object obj, Class cls, boolean[] errorPtr);
	private static native byte getByteField(Object obj, Class cls, boolean[] errorPtr);
	private static native short getShortField(Object obj, Class cls, boolean[] errorPtr);
	private static native int getIntField(Object obj, Class cls, boolean[] errorPtr);
	private static native long getLongField(Object obj, Class cls, boolean[] errorPtr);
	
	private static Throwable lastError;
	
	/**
	 * A null text never matches. With ignoreCase both sides are lowercased before comparing, except
	 * that a regex pattern is kept as is and compiled case-insensitively.
	 * MATCH_REGEX must match the whole text, not a substring. Unknown match types return false.
	 */
	public static boolean matches(String text, String expr, int matchType, boolean ignoreCase) {
		if (text == null) {
			return false;
		}
		// For example, text "FooBar", expression "BAR", MATCH_ENDS_WITH and ignoreCase lowercase
		// to "foobar" and "bar", which match.
		if (ignoreCase) {
			if (matchType != MATCH_REGEX) {
				expr = expr.toLowerCase();
			}
			text = text.toLowerCase();
		}
		if (matchType == MATCH_STARTS_WITH) {
			return text.startsWith(expr);
		}
		if (matchType == MATCH_ENDS_WITH) {
			return text.endsWith(expr);
		}
		if (matchType == MATCH_CONTAINS) {
			return text.contains(expr);
		}
		if (matchType == MATCH_EQUALS) {
			return text.equals(expr);
		}
		if (matchType == MATCH_REGEX) {
			// The pattern is compiled anew on each call, and an invalid one throws
			// PatternSyntaxException here; matchesString turns that into false.
			return Pattern.compile(expr, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0).matcher(text).matches();
		}
		return false;
	}
	
	static void forwardBytes(boolean modified, String className, byte[] bytes) {
		AgentCallbacks.getInstance().forwardBytes(modified, className, bytes);
	}
	
	/**
	 * Any Throwable from the callback, errors included, is stored for takeLastError, and the match
	 * counts as failed.
	 */
	static boolean tryMatch(Object obj, Object cls) {
		try {
			return AgentCallbacks.getInstance().test(obj);
		} catch (Throwable e) {
			lastError = e;
			return false;
		}
	}
	
	static String describeValue(Object obj, boolean truncate) {
		try {
			String value = AgentCallbacks.getInstance().describe(obj);
			if (value == null) {
				return null;
			}
			// Truncation keeps the result at 1000 characters: a 1500-character value becomes its
			// first 997 characters plus "...".
			return !truncate || value.length() <= 1000 ? value : value.substring(0, 997) + "...";
		} catch (Throwable e) {
			lastError = e;
			return null;
		}
	}

	/**
	 * Returns the stored failure's stack trace as text and clears it, so a second call without a
	 * new failure gives null.
	 */
	static String takeLastError() {
		if (lastError == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		lastError.printStackTrace(new PrintWriter(sw));
		lastError = null;
		return sw.toString();
	}

	static String safeToString(Object object, Object unused) {
		String result;
		try {
			// A toString that throws, including the NullPointerException from a null object,
			// yields a bracketed message instead; the inner catch covers an exception whose own
			// toString throws. Results over 10000 characters are cut to 9997 characters plus
			// "...".
			result = object.toString();
		} catch (Throwable e) {
			try {
				result = "[toString() threw an exception: " + e.toString() + "]";
			} catch (Throwable t) {
				result = "[toString() threw an exception]";
			}
		}
		if (result == null) {
			return null;
		}
		if (result.length() <= 10000) {
			return result;
		}
		return result.substring(0, 9997) + "...";
	}
	
	static StringMatch newStringMatch(String value, int mode, boolean ignoreCase) {
		return new StringMatch(value, mode, ignoreCase);
	}
	
	static boolean matchesString(Object obj, StringMatch match) {
		try {
			// A null value, or any exception while converting or matching, counts as no match.
			return obj == null ? false : matches(obj.toString(), match.text, match.mode, match.ignoreCase);
		} catch (Throwable e) {
			return false;
		}
	}
	
	static ParamSpec newParamSpec(int type, String lower, String upper, int mode) {
		return new ParamSpec(type, lower, upper, mode);
	}
	
	static boolean matchesParam(Object obj, ParamSpec spec) {
		try {
			// value is null when parsing the filter failed, so such a spec never matches.
			if (obj == null || spec.value == null) {
				return false;
			}
			if (spec.mode == MODE_FIELD) {
				return matchesField(obj, spec);
			} else if (!(spec.value instanceof Object[])) {
				return false;
			}
			PrimitiveArrayList boxed = new PrimitiveArrayList(obj);
			if (boxed.getTypeCode() != spec.type) {
				return false;
			}
			return matchesArguments(boxed, (Object[]) spec.value, spec.mode);
		} catch (Throwable t) {
			return false;
		}
	}
	
	private static boolean matchesField(Object obj, ParamSpec spec) {
		// Out-parameter for the native readers, fresh for each call: element 0 is set to true when
		// the field read fails, and the returned value is then ignored.
		boolean[] fieldReadFailed = new boolean[1];
		switch (spec.type) {
			case TYPE_BOOLEAN:
				boolean b = getBooleanField(obj, obj.getClass(), fieldReadFailed);
				// Boolean fields match on equality with the lower value only; the upper value is
				// ignored.
				return !fieldReadFailed[0] && b == ((Boolean) spec.value).booleanValue();
			case TYPE_CHAR:
				char c = getCharField(obj, obj.getClass(), fieldReadFailed);
				// The other types need both bounds and match inclusively: with lower "10" and
				// upper "20", an int field of 20 matches and 21 does not.
				return !fieldReadFailed[0] && spec.upperValue != null && c >= ((Character) spec.value).charValue() && c <= ((Character) spec.upperValue).charValue();
			case TYPE_FLOAT:
				float f = getFloatField(obj, obj.getClass(), fieldReadFailed);
				return !fieldReadFailed[0] && spec.upperValue != null && f >= ((Number) spec.value).floatValue() && f <= ((Number) spec.upperValue).floatValue();
			case TYPE_DOUBLE:
				double d = getDoubleField(obj, obj.getClass(), fieldReadFailed);
				return !fieldReadFailed[0] && spec.upperValue != null && d >= ((Number) spec.value).doubleValue() && d <= ((Number) spec.upperValue).doubleValue();
			case TYPE_BYTE:
				byte bt = getByteField(obj, obj.getClass(), fieldReadFailed);
				return !fieldReadFailed[0] && spec.upperValue != null && bt >= ((Number) spec.value).byteValue() && bt <= ((Number) spec.upperValue).byteValue();
			case TYPE_SHORT:
				short s = getShortField(obj, obj.getClass(), fieldReadFailed);
				return !fieldReadFailed[0] && spec.upperValue != null && s >= ((Number) spec.value).shortValue() && s <= ((Number) spec.upperValue).shortValue();
			case TYPE_INT:
				int i = getIntField(obj, obj.getClass(), fieldReadFailed);
				return !fieldReadFailed[0] && spec.upperValue != null && i >= ((Number) spec.value).intValue() && i <= ((Number) spec.upperValue).intValue();
			case TYPE_LONG:
				long l = getLongField(obj, obj.getClass(), fieldReadFailed);
				return !fieldReadFailed[0] && spec.upperValue != null && l >= ((Number) spec.value).longValue() && l <= ((Number) spec.upperValue).longValue();
			default:
				return false;
		}
	}
	
	static class StringMatch {
		String text;
		int mode;
		boolean ignoreCase;
		
		StringMatch(String text, int mode, boolean ignoreCase) {
			this.text = text;
			this.mode = mode;
			this.ignoreCase = ignoreCase;
		}
	}
	
	/**
	 * value holds the lower bound or the list of expected elements; upperValue is read only by the
	 * field range check.
	 */
	static class ParamSpec {
		int type;
		Object value;
		Object upperValue;
		int mode;
		
		ParamSpec(int type, String sl, String su, int mode) {
			this.type = type;
			this.mode = mode;
			this.value = parseValue(sl);
			this.upperValue = parseValue(su);
		}
		
		private Object parseValue(String source) {
			try {
				// In MODE_FIELD the text is one scalar. Otherwise a TYPE_CHAR source gives one
				// element per character, so "abc" becomes 'a', 'b', 'c', and other types split on
				// commas, so "1,2,3" becomes Integer 1, 2 and 3. StringTokenizer drops empty
				// tokens, so "1,,2" gives 1 and 2, but spaces are kept, so "1, 2" fails to parse.
				if (this.mode == MODE_FIELD) {
					return parseScalar(source);
				}
				Object result;
				if (this.type == TYPE_CHAR) {
					Character[] chars = new Character[source.length()];
					for (int i = 0; i < chars.length; i++) {
						chars[i] = Character.valueOf(source.charAt(i));
					}
					result = chars;
				} else {
					List<Object> list = new ArrayList<Object>();
					StringTokenizer tokenizer = new StringTokenizer(source, ",");
					while (tokenizer.hasMoreTokens()) {
						list.add(parseScalar(tokenizer.nextToken()));
					}
					result = list.toArray(newArray(list.size()));
				}
				return result;
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Typed arrays keep the element classes in line with spec.type; an unknown type throws,
		 * and parseValue catches it.
		 */
		private Object[] newArray(int size) {
			switch (type) {
				case TYPE_BOOLEAN: return new Boolean[size];
				case TYPE_BYTE: return new Byte[size];
				case TYPE_CHAR: return new Character[size];
				case TYPE_DOUBLE: return new Double[size];
				case TYPE_FLOAT: return new Float[size];
				case TYPE_INT: return new Integer[size];
				case TYPE_LONG: return new Long[size];
				case TYPE_SHORT: return new Short[size];
			}
			throw new IllegalArgumentException(String.valueOf(type));
		}

		private Object parseScalar(String source) {
			switch (type) {
				// Boolean.valueOf gives false for any text other than "true" in any case;
				// TYPE_CHAR takes the first character, so an empty source throws.
				case TYPE_BOOLEAN: return Boolean.valueOf(source);
				case TYPE_BYTE: return Byte.valueOf(source);
				case TYPE_CHAR: return Character.valueOf(source.charAt(0));
				case TYPE_DOUBLE: return Double.valueOf(source);
				case TYPE_FLOAT: return Float.valueOf(source);
				case TYPE_INT: return Integer.valueOf(source);
				case TYPE_LONG: return Long.valueOf(source);
				case TYPE_SHORT: return Short.valueOf(source);
			}
			return null;
		}
	}

	public static boolean matchesArguments(List param, Object[] args, int mode) {
		if (param.size() < args.length) {
			return false;
		}
		if (mode == MATCH_EQUALS && param.size() != args.length) {
			return false;
		}
		if (mode == MATCH_CONTAINS) {
			return indexOfSublist(param, args) > -1;
		}
		for (int i = 0; i < args.length; i++) {
			Object filterParam = args[i];
			Object realParam = null;
			if (mode == MATCH_STARTS_WITH || mode == MATCH_EQUALS) {
				realParam = param.get(i);
			} else if (mode == MATCH_ENDS_WITH) {
				realParam = param.get(param.size() - args.length + i);
			}
			// For any other mode realParam stays null, so the result is true only if the filter is
			// empty or all of its elements are null.
			if (!valuesEqual(filterParam, realParam)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Two nulls are equal; otherwise o1's equals decides, so boxed values of different classes,
	 * such as Integer 1 and Long 1, differ.
	 */
	private static boolean valuesEqual(Object o1, Object o2) {
		if (o1 == null && o2 == null) {
			return true;
		}
		if (o1 == null) {
			return false;
		}
		return o1.equals(o2);
	}
	
	/**
	 * Returns the index of the first occurrence of the given sublist
	 * within the given list, or -1 if there is no such
	 * occurrence of supplied objects.  More formally,
	 * returns the lowest index <tt>i</tt> such that
	 * <tt>valuesEqual(source.get(i + j), sublist[j])</tt> for all
	 * <tt>j</tt> in {@code 0, 1, ..., sublist.length - 1}, or -1 if there is no
	 * such index.  (Returns {@code -1} if {@code source.size() < sublist.length}.)
	 * 
	 * @return the starting position of this list in the source list.
	 */
	private static int indexOfSublist(List source, Object[] sublist) {
		int sourceCount = source.size();
		int sublistCount = sublist.length;
		if (sourceCount == 0) {
			return sublistCount == 0 ? sourceCount : -1;
		} else if (sublistCount == 0) {
			return 0;
		}
		Object firstObj = sublist[0];
		int last = sourceCount - sublistCount;
		// Scans for the first element, then checks the rest in place; after a partial match the
		// loop resumes from the next index. For source [5,1,2,1,2,3] and sublist [1,2,3], last is
		// 3: i = 1 fails at position 3, then i = 3 matches positions 4 and 5, and 3 is returned.
		for (int i = 0; ; i++) {
			if (!valuesEqual(source.get(i), firstObj)) {
				while (++i <= last && !valuesEqual(source.get(i), firstObj)) {
				}
			}
			if (i <= last) {
				int j = i + 1, end = j + sublistCount - 1;
				for (int k = 1; j < end && valuesEqual(source.get(j), sublist[k]); j++, k++) {
				}
				if (j == end) {
					return i;
				}
			} else {
				return -1;
			}
		}
	}
}
