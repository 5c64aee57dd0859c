/*
 * Writes a root array of VM payloads, keeping only those whose type equals payloadType, each
 * written through writePayload with vm data included.
 */
package com.torrenex.report;

import com.torrenex.agent.payload.VmPayload;

import java.io.IOException;
import java.util.Collection;

public class PayloadReport extends AbstractReportWriter<PayloadReport> {

	private final Collection<VmPayload> payloads;

	private final int payloadType;

	public PayloadReport(Collection<VmPayload> payloads, int payloadType) {
		super("payload");
		this.payloads = payloads;
		this.payloadType = payloadType;
	}

	@Override
	protected void writeContent() throws IOException {
		for (VmPayload p : sortCollection(payloads)) {
			// Filtering happens after sorting; payloads of any other type are skipped silently.
			if (p.getType() == payloadType) {
				writePayload(p, true);
			}
		}
	}

	@Override
	protected boolean isArrayRoot() {
		return true;
	}
}
