package com.torrenex.config.alerts;

import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The names of the exports of the server. They are held here, in memory; nothing in the server defines any yet.
 */
@Singleton
public class ExportConfig {

	private final List<String> exports = new CopyOnWriteArrayList<String>();

	public List<String> getExports() {
		return exports;
	}
}
