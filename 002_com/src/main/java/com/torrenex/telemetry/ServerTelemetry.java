package com.torrenex.telemetry;

import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.server.core.ServerContext;
import com.torrenex.server.threshold.ThresholdEvents;

import java.util.Collection;

/**
 * The telemetry of the whole server and parent of each VM's: the sums of the values that the VMs pass on, and the
 * threshold events of all VMs.
 */
public class ServerTelemetry extends TelemetryHolder {

	private final ThresholdEvents thresholdEvents = new ThresholdEvents();

	public ServerTelemetry(ServerContext context, VM vm) {
		super(context, null, vm);
	}

	public ThresholdEvents getThresholdEvents() {
		return thresholdEvents;
	}

	/**
	 * A VM that is no longer connected keeps no telemetry.
	 */
	void vmDeactivated(VmTelemetry vmTelemetry) {
		vmTelemetry.reset();
	}

	@Override
	public VmDataHolder createDataHolder(VmFilter scope, SparkLineRange sparkLineRange, Collection<TelemetryType> types,
			long nanoTime, long now, FrequencyUnit unit) {
		VmDataHolder holder = new VmDataHolder(vm, true, true, false, now, sparkLineRange, unit, "", 0);
		addSparkLines(sparkLineRange, types, nanoTime, holder, unit);
		return holder;
	}
}
