/*
 * Encodes a range of a query string with UrlEncoder and parses a query string into keys mapped to
 * ordered lists of decoded values. parseQuery splits on '&', decodes keys and values as UTF-8 and
 * keeps keys in first-seen order. getQueryParam parses the whole string again on each call and
 * returns the first value for its key.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.util.UrlEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class UrlQuery {

	public static String encode(String query, int start, int end, boolean keepPlus) {
		// Null or empty input is returned unchanged before start and end are used.
		if (query == null || query.length() == 0) {
			return query;
		}
		StringBuilder result = new StringBuilder();
		UrlEncoder.appendEncoded(result, query, start, end, keepPlus, UrlEncoder.DEFAULT_SAFE_CHARS, false);
		return result.toString();
	}

	public static String getQueryParam(String param, String qs) {
		Map<String, List<String>> map = parseQuery(qs);
		List<String> values = map.get(param);
		// With duplicates such as "a=1&a=2", the list is [1, 2] and this returns "1".
		if (values != null && !values.isEmpty()) {
			return values.get(0);
		}
		return null;
	}

	@NotNull
	private static List<String> getOrCreateList(String param, Map<String, List<String>> map) {
		List<String> result = map.get(param);
		if (result == null) {
			result = new ArrayList<String>();
			map.put(param, result);
		}
		return result;
	}

	public static Map<String, List<String>> parseQuery(String qs) {
		// LinkedHashMap keeps keys in the order they first appear; qs must be non-null because
		// split is called on it.
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		
		for (String qspart : qs.split("&")) {
			int eq = qspart.indexOf("=");
			
			try {
				// A key is decoded only when '=' appears after position 0; a part with no '=' or
				// starting with '=' is kept whole and undecoded as the key. Example: "a=1&b&=x"
				// gives a→[1], b→[""], "=x"→[""]. URLDecoder turns '+' into a space and throws
				// IllegalArgumentException on a malformed '%' escape, which is not caught here.
				String key = eq > 0 ? URLDecoder.decode(qspart.substring(0, eq), "UTF-8") : qspart;
				String value = eq > 0 && qspart.length() > eq + 1 ? URLDecoder.decode(qspart.substring(eq + 1), "UTF-8") : "";
				getOrCreateList(key, map).add(value);
			} catch (UnsupportedEncodingException e) {
				// all VMs support UTF-8
			}
		}
		return map;
	}
}
