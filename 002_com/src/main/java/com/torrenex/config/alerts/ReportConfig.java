package com.torrenex.config.alerts;

import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The names of the reports of the server. They are held here, in memory; nothing in the server defines any yet.
 */
@Singleton
public class ReportConfig {

	private final List<String> reports = new CopyOnWriteArrayList<String>();

	public List<String> getReports() {
		return reports;
	}
}
