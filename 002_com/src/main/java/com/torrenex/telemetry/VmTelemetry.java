/*
 * Telemetry for a single VM that also tracks the VM's connection lifecycle. activate and
 * deactivate set the active flag, label, level and a nanoTime start time, and deactivate also
 * tells the parent. Every recorded value is checked against thresholds at once, and threshold
 * samples also go to the parent's threshold events. forEachValue, collectSparkLines and
 * createDataHolder read the lifecycle fields under the object lock, then the telemetry data under
 * the map lock. The start time lets isStale and createDataHolder age out inactive VMs.
 */
package com.torrenex.telemetry;

import com.torrenex.server.core.ServerContext;
import com.torrenex.server.metrics.MetricKind;
import com.torrenex.server.threshold.SampleValue;
import com.torrenex.server.telemetry.stats.TelemetryStats;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;

import java.util.Collection;

public class VmTelemetry extends TelemetryHolder {

	private static final int ONE_HOUR_MILLIS = 1 * 60 * 60 * 1000;

	private boolean enabled = true;
	private long startTime = System.nanoTime();
	private boolean active = false;
	private boolean done = false;
	private String label = "";
	private int level;
	/**
	 * Starts 50 days back on the nanoTime scale, so the initial value lies well before now.
	 */
	private volatile long blockedUntil = System.nanoTime() - (50L * 24L * 60L * 60L * 1000L * 1000L * 1000L);

	public VmTelemetry(ServerContext context,
			ServerTelemetry parent, VM vm) {
		super(context, parent, vm);
		this.startTime = System.nanoTime();
	}

	public VmTelemetry(ServerContext context,
			ServerTelemetry parent, VM vm, long startTime) {
		super(context, parent, vm);
		this.startTime = startTime;
	}

	/**
	 * For an active VM, adds 1 to the connections counter when metric is the connections kind, and
	 * closes intervals for metric. Returns that 1 or 0 for the caller to sum.
	 */
	public int recordAndCount(long diff, long startTime, MetricKind metric) {
		int done = isActive() ? 1 : 0;
		recordTelemetry(done, startTime, startTime + diff, metric, false);
		return done;
	}

	public boolean isStale(long nanoTime) {
		// An inactive VM counts as stale only after more than 25 hours, i.e. 90,000,000 ms, since
		// its start time.
		if (active || ((nanoTime - startTime) / 1000 / 1000) <= 25 * 60 * 60
				* 1000) {
			return false;
		}
		return true;
	}

	protected synchronized void activate(long nanoTime, boolean done, boolean compatible,
			String label, int level) {
		this.label = label;
		this.level = level;
		this.active = true;
		this.startTime = nanoTime;
		// compatible becomes the enabled flag, so an incompatible VM is active yet isActive
		// returns false.
		this.enabled = compatible;
		this.done = done;
	}

	protected synchronized void deactivate(long nanoTime) {
		this.startTime = nanoTime;
		this.active = false;
		this.done = false;
		parent.vmDeactivated(this);
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public synchronized boolean isActive() {
		return active && enabled;
	}

	public long getBlockedUntil() {
		return blockedUntil;
	}

	public void setBlockedUntil(long blockedUntil) {
		this.blockedUntil = blockedUntil;
	}

	@Override
	public void recordSample(long startTime, long endTime, SampleValue value) {
		super.recordSample(startTime, endTime, value);
		parent.getThresholdEvents().add(startTime, endTime, value, getVm(),
				context);
	}

	@Override
	public void recordValue(long startTime, long endTime,
			TelemetryIdentifier id, long value, boolean forcePropagate,
			boolean sparkLines, TelemetryStats.RecordMode mode) {
		super.recordValue(startTime, endTime, id, value, forcePropagate,
				sparkLines, mode);
		// Thresholds are checked for every value recorded here, whatever forcePropagate is.
		notifyThresholds(startTime, endTime, value, id);
	}

	public void forEachValue(TelemetryIdentifier id,
			ThresholdListener listener) {
		
		
		boolean active;
		synchronized (this) {
			active = this.active;
		}
		if (active) {
			// Connections count as 1 per active VM. Other ids report an aggregate of one point,
			// but only if stats exist.
			if (id.getMainId().equals(Telemetry.CONNECTIONS.getMainId())) {
				listener.accept(vm, 1);
			} else {
				long value = 0;
				boolean hasValue = false;
				synchronized (telemetries) {
					TelemetryStats telemetry = telemetries.get(id);
					if (telemetry != null) {
						value = telemetry.getSeries().aggregate(1);
						hasValue = true;
					}
				}
				if (hasValue) {
					listener.accept(vm, value);
				}
			}
		}
	}

	@Override
	public boolean collectSparkLines(SparkLineSource source, MetricKind metric) {
		boolean active;
		synchronized (this) {
			active = this.active;
		}
		if (active) {
			return super.collectSparkLines(source, metric);
		} else {
			return false;
		}
	}

	@Override
	public VmDataHolder createDataHolder(VmFilter scope,
			SparkLineRange sparkLineRange, Collection<TelemetryType> types,
			long nanoTime, long now, FrequencyUnit unit) {
		VmDataHolder holder;
		synchronized (this) {
			long measurementAge = (nanoTime - startTime) / 1000 / 1000;
			// Leaves out an inactive VM when only connected VMs are wanted or when it went
			// inactive over an hour ago; e.g. an age of 3,700,000 ms exceeds 3,600,000. now -
			// measurementAge turns the start into wall-clock time.
			if (!active && (scope == VmFilter.CONNECTED || measurementAge > ONE_HOUR_MILLIS)) {
				holder = null;
			} else {
				holder = new VmDataHolder(vm, active, enabled,
						done, now - measurementAge, sparkLineRange, unit,
						label, level);
			}
		}
		// Sparklines are added after the object lock is released.
		if (holder != null) {
			addSparkLines(sparkLineRange, types, nanoTime, holder, unit);
		}
		return holder;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getLabel() {
		return label;
	}

	public int getLevel() {
		return level;
	}
}
