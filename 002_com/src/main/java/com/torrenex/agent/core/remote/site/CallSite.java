package com.torrenex.agent.core.remote.site;

import java.io.Serializable;

/**
 * The place in a calling VM from which a remote call was made: the VM's id and the site's id there. The
 * called VM names its node for the incoming call with toString.
 */
public final class CallSite implements Serializable {

	private final long vmId;
	private final long id;

	public CallSite(long vmId, long id) {
		this.vmId = vmId;
		this.id = id;
	}

	public long getVmId() {
		return vmId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CallSite && ((CallSite) o).vmId == vmId && ((CallSite) o).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(vmId) * 31 + Long.hashCode(id);
	}

	@Override
	public String toString() {
		return vmId + ":" + id;
	}
}
