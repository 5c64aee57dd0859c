package com.torrenex.agent.payload;

import java.util.List;

/**
 * A payload of a VM with the payloads associated with it, those recorded inside it.
 */
public class GroupPayload extends VmPayload {

	public GroupPayload(String vmName) {
		super(vmName);
	}

	/**
	 * Null when there are none.
	 */
	public List<Payload> getAssociatedPayloads() {
		return getSecondaryPayloads();
	}
}
