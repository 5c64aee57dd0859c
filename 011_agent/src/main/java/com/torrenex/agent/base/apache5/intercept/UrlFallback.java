package com.torrenex.agent.base.apache5.intercept;

import java.net.URI;
import java.net.URL;

/**
 * The hotspot key of a URL without a script: scheme, host, a port other than the default ones and the
 * path; no user info, query or fragment.
 */
public class UrlFallback {

	public static String urlKey(URL url) {
		return key(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
	}

	public static String urlKey(URI uri) {
		return key(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath());
	}

	/**
	 * For a URL as a string: the part before the query, without user info.
	 */
	public static String urlKey(String url) {
		int query = url.indexOf('?');
		String withoutQuery = query < 0 ? url : url.substring(0, query);
		int scheme = withoutQuery.indexOf("://");
		int hostStart = scheme < 0 ? 0 : scheme + 3;
		int path = withoutQuery.indexOf('/', hostStart);
		int at = withoutQuery.lastIndexOf('@', path < 0 ? withoutQuery.length() : path);
		if (at >= hostStart) {
			return withoutQuery.substring(0, hostStart) + withoutQuery.substring(at + 1);
		}
		return withoutQuery;
	}

	private static String key(String scheme, String host, int port, String path) {
		StringBuilder key = new StringBuilder();
		if (scheme != null) {
			key.append(scheme).append("://");
		}
		if (host != null) {
			key.append(host);
		}
		if (port != -1 && port != 80 && port != 443) {
			key.append(':').append(port);
		}
		if (path != null && !path.isEmpty()) {
			if (!path.startsWith("/")) {
				key.append('/');
			}
			key.append(path);
		}
		return key.toString();
	}
}
