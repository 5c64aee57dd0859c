package com.torrenex.data.config.external;

import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.config.sets.FilterSet;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.user.viewsettings.ViewSettings;
import com.torrenex.data.vmdata.VM;

import java.io.Serializable;
import java.util.List;

/**
 * The whole configuration of the server as a client gets it at once.
 */
public class ServerInitConfig implements Serializable {

	private final List<VM> vmTree;
	private final List<Threshold> thresholds;
	private final List<Alert> alerts;
	private final SmtpConfig mailSettings;
	private final List<String> reports;
	private final List<String> exports;
	private final List<String> probes;
	private final List<FilterSet> transactionSettings;
	private final ViewSettings viewConfig;

	public ServerInitConfig(List<VM> vmTree, List<Threshold> thresholds, List<Alert> alerts, SmtpConfig mailSettings, List<String> reports,
			List<String> exports, List<String> probes, List<FilterSet> transactionSettings, ViewSettings viewConfig) {
		this.vmTree = vmTree;
		this.thresholds = thresholds;
		this.alerts = alerts;
		this.mailSettings = mailSettings;
		this.reports = reports;
		this.exports = exports;
		this.probes = probes;
		this.transactionSettings = transactionSettings;
		this.viewConfig = viewConfig;
	}

	public List<VM> getVmTree() {
		return vmTree;
	}

	public List<Threshold> getThresholds() {
		return thresholds;
	}

	public List<Alert> getAlerts() {
		return alerts;
	}

	public SmtpConfig getMailSettings() {
		return mailSettings;
	}

	public List<String> getReports() {
		return reports;
	}

	public List<String> getExports() {
		return exports;
	}

	public List<String> getProbes() {
		return probes;
	}

	public List<FilterSet> getTransactionSettings() {
		return transactionSettings;
	}

	public ViewSettings getViewConfig() {
		return viewConfig;
	}
}
