package com.torrenex.agent.payload;

/**
 * A payload as one VM recorded it.
 */
public class VmPayload extends Payload {

	private final String vmName;

	public VmPayload(String vmName) {
		this.vmName = vmName;
	}

	public String getVmName() {
		return vmName;
	}
}
