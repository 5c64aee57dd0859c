/*
 * Turns request URIs into strings for recording. A user-supplied NameMapper script is tried first.
 * If there is no script, or the script throws, built-in sanitizing is used instead: stripUserInfo
 * for plain strings and toSafeString for URI and URL objects. Script errors are printed only when
 * user-script debugging is on.
 */
package com.torrenex.agent.base.hook.reactive;

import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.callback.NameMapper;
import com.torrenex.agent.base.probe2.AbstractProbe2;

import java.net.URI;
import java.net.URL;

public class UrlUtils {
	/**
	 * Whatever the mapper returns, null included, is used as it is; the fallback applies only when
	 * there is no mapper or it throws.
	 */
	public static String sanitizeWithScript(String uri, NameMapper scriptExec) {
		if (scriptExec != null) {
			try {
				return scriptExec.mapName(GlobalContextStore.getInstance(), uri);
			} catch (Throwable t) {
				if (AbstractProbe2.isDebugUserScripts()) {
					t.printStackTrace();
				}
			}
		}
		return stripUserInfo(uri);
	}

	public static String stripUserInfo(String uri) {
		int indexA = uri.indexOf('@');
		int indexQ = uri.indexOf('?');
		if (indexQ == -1) {
			indexQ = uri.length();
		} else {
			// An '@' inside the query is not user info.
			if (indexA > indexQ) {
				indexA = -1;
			}
		}
		//check if /@ is in path; if so ignore @
		try {
			if (indexA > -1) {
				int indexScheme = uri.indexOf("://");
				int indexPath = uri.indexOf('/', (indexScheme == -1) ? 0 : (indexScheme + 3));
				// A '/' before the '@' means the '@' is in the path, as in "/a/@b", so only the
				// query is cut off.
				if ((indexPath == -1) || (indexPath > indexA)) {
					if (indexScheme == -1) {
						// With no scheme, "user@host/x" becomes "host/x".
						return uri.substring(indexA + 1, indexQ);
					} else {
						StringBuilder buf = new StringBuilder();
						buf.append(uri, 0, indexScheme);
						buf.append("://");
						buf.append(uri, (indexA + 1), indexQ);
						return buf.toString();
					}
				}
			}
		} catch (Throwable t) {
		}
		return uri.substring(0, indexQ);
	}

	public static String sanitizeWithScript(URI uri, NameMapper scriptExec) {
		if (scriptExec != null) {
			try {
				return scriptExec.mapName(GlobalContextStore.getInstance(), uri.toString());
			} catch (Throwable t) {
				if (AbstractProbe2.isDebugUserScripts()) {
					t.printStackTrace();
				}
			}
		}
		return toSafeString(uri);
	}

	/**
	 * The string goes to the script, while the fallback is built from the parsed URI.
	 */
	public static String sanitizeWithScript(String uriStr, URI uri, NameMapper scriptExec) {
		if (scriptExec != null) {
			try {
				return scriptExec.mapName(GlobalContextStore.getInstance(), uriStr);
			} catch (Throwable t) {
				if (AbstractProbe2.isDebugUserScripts()) {
					t.printStackTrace();
				}
			}
		}
		return toSafeString(uri);
	}

	public static String sanitizeWithScript(String uriStr, URL url, NameMapper scriptExec) {
		if (scriptExec != null) {
			try {
				return scriptExec.mapName(GlobalContextStore.getInstance(), uriStr);
			} catch (Throwable t) {
				if (AbstractProbe2.isDebugUserScripts()) {
					t.printStackTrace();
				}
			}
		}
		return toSafeString(url);
	}

	public static String toSafeString(URI uri) {
		StringBuilder uriStr = new StringBuilder();
		String scheme = uri.getScheme();
		if (scheme != null) {
			uriStr.append(scheme).append("://");
		}
		String host = uri.getHost();
		if (host != null) {
			uriStr.append(host);
		}
		int port = uri.getPort();
		if (port != -1 && port != 80 && port != 443) {
			uriStr.append(":").append(port);
		}
		String path = uri.getPath();
		if (path != null && path.length() > 0) {
			// A relative path gets a leading slash so it does not run into the host.
			if (!path.startsWith("/")) {
				uriStr.append("/");
			}
			uriStr.append(path);
		}
		return uriStr.toString();
	}

	public static String toSafeString(URL url) {
		StringBuilder uriStr = new StringBuilder();
		String scheme = url.getProtocol();
		if (scheme != null) {
			uriStr.append(scheme).append("://");
		}
		String host = url.getHost();
		if (host != null) {
			uriStr.append(host);
		}
		int port = url.getPort();
		if (port != -1 && port != 80 && port != 443) {
			uriStr.append(":").append(port);
		}
		String path = url.getPath();
		if (path != null && path.length() > 0) {
			if (!path.startsWith("/")) {
				uriStr.append("/");
			}
			uriStr.append(path);
		}
		return uriStr.toString();
	}
}
