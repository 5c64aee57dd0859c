package com.torrenex.agent.util.text;

import java.util.regex.Pattern;

/**
 * Wildcard patterns as users write them: '*' stands for any text, '?' for one character.
 */
public class WildcardPattern {

	/**
	 * The regular expression of the pattern; with list, the pattern may hold several, separated by commas,
	 * of which one must match.
	 */
	public static String toRegex(String wildcard, boolean list) {
		StringBuilder sb = new StringBuilder();
		for (String part : list ? wildcard.split(",") : new String[] {wildcard}) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			StringBuilder literal = new StringBuilder();
			for (char c : part.trim().toCharArray()) {
				if (c == '*' || c == '?') {
					if (literal.length() > 0) {
						sb.append(Pattern.quote(literal.toString()));
						literal.setLength(0);
					}
					sb.append(c == '*' ? ".*" : ".");
				} else {
					literal.append(c);
				}
			}
			if (literal.length() > 0) {
				sb.append(Pattern.quote(literal.toString()));
			}
		}
		return sb.toString();
	}
}
