package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.callback.NameMapper;

import java.net.URI;
import java.net.URL;

/**
 * The hotspot key of a request URL: the hotspot script's name for it (null: the request isn't recorded),
 * or, without a script or when it throws, the URL without its query (UrlFallback).
 */
public class UrlMapper {

	public static String mapUrl(String urlString, URL url, NameMapper script) {
		return map(urlString != null ? urlString : url.toString(), UrlFallback.urlKey(url), script);
	}

	public static String mapUri(String uriString, URI uri, NameMapper script) {
		return map(uriString != null ? uriString : uri.toString(), UrlFallback.urlKey(uri), script);
	}

	public static String mapUri(URI uri, NameMapper script) {
		return mapUri(null, uri, script);
	}

	public static String mapString(String url, NameMapper script) {
		return map(url, UrlFallback.urlKey(url), script);
	}

	private static String map(String url, String fallback, NameMapper script) {
		if (script != null) {
			try {
				return script.mapName(GlobalContextStore.getInstance(), url);
			} catch (Throwable t) {
				if (HttpRecorder.isDebugUserScripts()) {
					t.printStackTrace();
				}
			}
		}
		return fallback;
	}
}
