package com.torrenex.server.core;

import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.VM;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitored VMs that the server knows, by their ids, and the root group that holds them all.
 */
@Singleton
public class ServerContext {

	private final VM defaultVm = new VM(VmType.GROUP, 0, 0, "", "");
	private final Map<Long, VM> vms = new ConcurrentHashMap<Long, VM>();

	/**
	 * The root group.
	 */
	public VM getDefaultVm() {
		return defaultVm;
	}

	/**
	 * Null for an id that no known VM has.
	 */
	public VM getVm(long id) {
		return vms.get(id);
	}

	public Collection<VM> getVms() {
		return vms.values();
	}

	/**
	 * Makes a VM known, as the VM connects.
	 */
	public void addVm(VM vm) {
		vms.put(vm.getId(), vm);
	}
}
