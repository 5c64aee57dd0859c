package com.torrenex.config.alerts;

import com.google.inject.Singleton;
import com.torrenex.data.dashboard.Alert;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The alerts of the server. They are held here, in memory; nothing in the server defines any yet.
 */
@Singleton
public class AlertConfig {

	private final List<Alert> alerts = new CopyOnWriteArrayList<Alert>();

	public List<Alert> getAlerts() {
		return alerts;
	}
}
