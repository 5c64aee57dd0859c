package com.torrenex.server.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.monitoring.telemetry.TelemetryTypeProvider;
import com.torrenex.server.ServerMain;
import com.torrenex.server.threshold.ThresholdStore;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's state as its services share it: its logs (the server log and the log of the server's own
 * profiling), the threshold store, the telemetry types, and the monitored VMs that the server knows, by
 * their ids, with the root group that holds them all.
 */
@Singleton
public class ServerContext {

	public static final Logger logger = ServerMain.LOGGER;

	public static final Logger internalLogger = LoggerFactory.getLogger("internal");

	private final ThresholdStore thresholdStore = new ThresholdStore();

	@Inject
	private TelemetryTypeProvider telemetryTypes;

	private final VM defaultVm = new VM(VmType.GROUP, 0, 0, "", "");
	private final Map<Long, VM> vms = new ConcurrentHashMap<Long, VM>();

	public ThresholdStore getThresholdStore() {
		return thresholdStore;
	}

	public TelemetryTypeProvider getTelemetryTypes() {
		return telemetryTypes;
	}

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
