/*
 * Writes alerts as a root array, one object per alert in sortCollection order, holding severity,
 * formatted time, description and the path of the alert's VM.
 */
package com.torrenex.report;

import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.vmdata.VM;
import com.torrenex.report.writer.ReportBuilder;

import java.io.IOException;
import java.util.List;

public class AlertsReport extends ReportBuilder<AlertsReport> {
	
	private final List<Alert> alerts;

	public AlertsReport(List<Alert> alerts) {
		super("alerts");
		this.alerts = alerts;
	}

	@Override
	protected void writeContent() throws IOException {
		for (Alert a : sortCollection(alerts)) {
			// Falls back to the group VM when there is no last VM. When both are null, lastVm is
			// written as an empty string rather than left out.
			VM vm = a.getLastVM() != null ? a.getLastVM() : a.getGroupVm();
			writer.beginObject()
				.writeNamedString("severity", a.getCategory().toString())
				.writeNamedString("time", formatMillis(a.getTime()))
				.writeNamedString("description", a.getDescription())
				.writeNamedString("lastVm", vm == null ? "" : vm.getDisplayHierarchyPath())
			.endObject();
		}
	}

	@Override
	protected boolean isArrayRoot() {
		return true;
	}	
		
}
