/*
 * Holds the per-VM telemetry state: running TelemetryStats per identifier, threshold states built
 * from the configured thresholds, and a value store of threshold samples. Values arrive through
 * recordValue, which can pass them to the parent. They also arrive through recordTelemetry, which
 * closes intervals for one metric kind and can check the completed values against thresholds.
 * Threshold hits are stored by recordSample. collectSparkLines, fillValues and addSparkLines read
 * the data back. The telemetry map, cachedIds and the sorted identifier list are guarded by
 * synchronizing on the map, threshold states by their own lock, and subclasses supply
 * createDataHolder.
 */
package com.torrenex.telemetry;

import com.torrenex.server.core.ServerContext;
import com.torrenex.server.metrics.MetricKind;
import com.torrenex.server.metrics.Resolution;
import com.torrenex.server.threshold.SampleValue;
import com.torrenex.server.threshold.ThresholdState;
import com.torrenex.server.telemetry.values.ValueStore;
import com.torrenex.server.telemetry.stats.SampleSeries;
import com.torrenex.server.telemetry.stats.SparkLineWindow;
import com.torrenex.server.telemetry.stats.TelemetryStats;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

public abstract class TelemetryHolder {

	public static interface ThresholdListener {

		public void accept(VM vm, long value);
	}
	public static interface SparkLineSource {
		
		/**
		 * @param ids Sorted
		 * @return cache id, or null if none is available
		 */
		public Integer selectIdentifiers(List<TelemetryIdentifier> ids);
		
		public void storeSparkLines(Integer cacheId, VM vm, long[] data);
	}
	
	private static final TelemetryIdentifier CONNECTIONS_ID = new TelemetryIdentifier(
			Telemetry.CONNECTIONS.getMainId(), "");
	protected final ServerTelemetry parent;
	protected final ServerContext context;
	protected final VM vm;
	private final ValueStore stats = new ValueStore();

	protected final Map<TelemetryIdentifier, TelemetryStats> telemetries = new HashMap<TelemetryIdentifier, TelemetryStats>();
	/**
	 * Cache id returned by the SparkLineSource for the current identifier list. Null makes
	 * collectSparkLines rebuild the list and ask the source again.
	 */
	protected Integer cachedIds;
	/** Synchronized with telemetries so only valid under this mutex */
	private List<TelemetryIdentifier> identifiers = new ArrayList<TelemetryIdentifier>();

	/**
	 * Replaced as a whole by updateThresholds and read by notifyThresholds, both locking on this
	 * map.
	 */
	@GuardedBy("idToThresholdHandler")
	private final Map<TelemetryIdentifier, ThresholdState> thresholdStates = new HashMap<TelemetryIdentifier, ThresholdState>();

	public TelemetryHolder(ServerContext context,
			ServerTelemetry parent, VM vm) {
		this.context = context;
		this.parent = parent;
		this.vm = vm;
	}

	public VM getVm() {
		return vm;
	}

	public ServerContext getContext() {
		return context;
	}

	public abstract VmDataHolder createDataHolder(VmFilter scope,
			SparkLineRange sparkLineRange, Collection<TelemetryType> types,
			long nanoTime, long now, FrequencyUnit unit);

	protected void recordTelemetry(int count, long startTime, long endTime,
			MetricKind metric, boolean forcePropagate) {
		synchronized (telemetries) {
			// Only a positive count on the connections metric kind increments the connections
			// counter, which is created in BOTH mode if missing.
			if (count > 0 && metric == MetricKind.forMainId(CONNECTIONS_ID.getMainId())) {
				getTelemetry(CONNECTIONS_ID, false, TelemetryStats.RecordMode.BOTH).add(
						count);
			}
			// Closes the interval at startTime for every identifier of this metric kind. The
			// completed value is checked against thresholds only when forcePropagate is set.
			for (Map.Entry<TelemetryIdentifier, TelemetryStats> entry : telemetries
					.entrySet()) {
				if (metric == MetricKind.forMainId(entry.getKey().getMainId())) {
					long value = entry.getValue().completeInterval(startTime);
					if (forcePropagate) {
						notifyThresholds(startTime, endTime, value,
								entry.getKey());
					}
				}
			}
		}
	}

	protected void recordSample(long startTime, long endTime, SampleValue value) {
		// Each sample goes to the shared threshold store keyed by VM and start time, and to this
		// holder's value store keyed by end time.
		context.getThresholdStore().record(vm, startTime, value.getValue());
		stats.add(endTime, value.getValue());
	}

	public ValueStore getStats() {
		return stats;
	}

	protected void reset() {
		synchronized (telemetries) {
			telemetries.clear();
			// Clearing cachedIds together with the list makes the next collectSparkLines rebuild
			// the identifiers.
			cachedIds = null;
			identifiers.clear();
		}
	}

	public void updateThresholds(List<Threshold> thresholds) {
		Map<TelemetryIdentifier, ThresholdState> newStates = new HashMap<TelemetryIdentifier, ThresholdState>();
		for (Threshold threshold : thresholds) {
			// Disabled thresholds and thresholds with an incomplete identifier are skipped.
			// Thresholds that share an identifier are merged into one state.
			if (threshold.isEnabled()) {
				if (threshold.getTelemetryIdentifier() == null || threshold.getTelemetryIdentifier().getMainId() == null ||
						threshold.getTelemetryIdentifier().getSubId() == null) {
					continue;
						
				}
				long startedAt = context.getThresholdStore().getStartTime(
						new ThresholdIdentifier(threshold
								.getTelemetryIdentifier(), threshold
								.getCustomName().getUsedValue()),
						getVm());
				// Long.MIN_VALUE marks the not-started case and passes through unchanged.
				// Otherwise the stored wall-clock start is moved onto the nanoTime scale: a start
				// 2,000 ms ago gives nanoTime() - 2,000,000,000.
				if (startedAt > Long.MIN_VALUE) {
					startedAt = System.nanoTime()
							- ((System.currentTimeMillis() - startedAt) * 1000 * 1000);
				}
				ThresholdState state = newStates.get(threshold
						.getTelemetryIdentifier());
				if (state == null) {
					TelemetryType type = context.getTelemetryTypes().getType(threshold
							.getTelemetryIdentifier());
					state = new ThresholdState(threshold, type, startedAt);
					newStates.put(threshold.getTelemetryIdentifier(), state);
				} else {
					state.addThreshold(threshold, startedAt);
				}
			}
		}
		// The states are built outside the lock and swapped in under it, so notifyThresholds sees
		// either the complete old set or the complete new one.
		synchronized (thresholdStates) {
			thresholdStates.clear();
			thresholdStates.putAll(newStates);
		}
	}

	public void recordValue(long startTime, long endTime,
			TelemetryIdentifier id, long value, boolean forcePropagate,
			boolean sparkLines, TelemetryStats.RecordMode mode) {
		synchronized (telemetries) {
			TelemetryStats metrics = getTelemetry(id, sparkLines, mode);
			metrics.add(value);
		}
		// The parent always receives forcePropagate as true.
		if (forcePropagate && parent != null) {
			parent.recordValue(startTime, endTime, id, value, true, sparkLines, mode);
		}
	}

	protected void notifyThresholds(long startTime, long endTime, long value,
			TelemetryIdentifier telemetryIdentifier) {
		ThresholdState state;
		// Only the lookup holds the lock. The check and the sample recording run outside it.
		synchronized (thresholdStates) {
			state = thresholdStates.get(telemetryIdentifier);
		}

		if (state != null) {
			List<SampleValue> threshold = state.check(startTime, value);
			if (threshold != null) {
				for (SampleValue thresholdValue : threshold) {
					recordSample(startTime, endTime, thresholdValue);
				}
			}
		}
	}

	/**
	 * Creates the stats on first use. A new entry that is not sparkline-only clears cachedIds so
	 * the sparkline identifiers get rebuilt. The method changes the map without locking, so
	 * callers here hold the telemetries lock.
	 */
	public TelemetryStats getTelemetry(TelemetryIdentifier id,
			boolean sparkLines, TelemetryStats.RecordMode mode) {
		TelemetryStats stats = telemetries.get(id);
		if (stats == null) {
			MetricKind metric = MetricKind.forMainId(id.getMainId());
			stats = new TelemetryStats(metric, sparkLines, mode);

			telemetries.put(id, stats);
			if (mode != TelemetryStats.RecordMode.SPARKLINE_ONLY) {
				cachedIds = null;
			}
		}
		return stats;
	}

	public boolean collectSparkLines(SparkLineSource source, MetricKind metric) {
		synchronized (telemetries) {
			// The identifier list is only rebuilt after cachedIds has been reset
			if (cachedIds == null) {
				// Only entries with a series take part, sorted as selectIdentifiers expects. A
				// null cache id means none is available, and the next call tries again.
				identifiers = new ArrayList<TelemetryIdentifier>();
				for (Map.Entry<TelemetryIdentifier, TelemetryStats> entry : telemetries
						.entrySet()) {
					if (entry.getValue().getSeries() != null) {
						identifiers.add(entry.getKey());
					}
				}
				Collections.sort(identifiers);
				cachedIds = source.selectIdentifiers(identifiers);
			}
			if (cachedIds != null) {
				// One slot per identifier, in list order. An identifier no longer in the map gets
				// Long.MIN_VALUE. Each series aggregates the metric's period divided by its own
				// kind's period; e.g. 60 over 10 passes 6 to aggregate.
				long[] data = new long[identifiers.size()];
				int index = 0;
				for (TelemetryIdentifier id : identifiers) {
					TelemetryStats ts = telemetries.get(id);
					if (ts == null) {
						data[index++] = Long.MIN_VALUE;
					} else {
						data[index++] = ts.getSeries()
								.aggregate(
										metric.getPeriod()
												/ MetricKind.forMainId(
														id.getMainId()).getPeriod());
					}
				}
				source.storeSparkLines(cachedIds, vm, data);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * For each entry with main id metric and a series, builds a length-sized array keyed by sub
	 * id. The array ends rangeOffset points before the newest, and unfilled slots keep
	 * Long.MIN_VALUE. Returns true if any series has more pending entries than rangeOffset.
	 */
	public boolean fillValues(String metric, Map<String, long[]> result, int length,
			int rangeOffset) {
		long now = System.nanoTime();
		boolean needMore = false;
		synchronized (telemetries) {
			for (Map.Entry<TelemetryIdentifier, TelemetryStats> entry : telemetries.entrySet()) {
				TelemetryStats metrics = entry.getValue();
				if (entry.getKey().getMainId().equals(metric) && metrics.getSeries() != null) {
					long[] data = new long[length];
					Arrays.fill(data, Long.MIN_VALUE);
					SampleSeries series = metrics.getSeries();
					int appendLength = length;
					if (metrics.getResolution() == Resolution.SPARKLINE) {
						// shorten the range by the periods elapsed since the last update
						int appendAmount = (int) (((now - metrics.getLastUpdate())
								/ 1000 / 1000) / metrics
								.getResolution().getPeriodMillis());
						// E.g. with a 1,000 ms period and 3,500 ms since the last update,
						// appendAmount is 3 and the range shrinks by 2. That leaves the last two
						// slots at Long.MIN_VALUE.
						if (appendAmount > 1) {
							appendLength -= (appendAmount - 1);
						}
					}
					if (series.pendingCount() > rangeOffset) {
						needMore = true;
					}
					// A series shorter than requested gives negative indexes, and those slots stay
					// empty; e.g. size 5, offset 0, length 8: i runs from -3 to 4, so data[0..2]
					// stay Long.MIN_VALUE and data[3..7] get series[0..4].
					for (int i = series.size() - rangeOffset
							- appendLength, j = 0; i < series.size() - rangeOffset; i++, j++) {
						if (i >= 0) {
							data[j] = series.get(i);
						}
					}

					result.put(entry.getKey().getSubId(), data);
				}
			}
		}
		return needMore;
	}

	public ServerTelemetry getParent() {
		return parent;
	}

	/**
	 * Equality and hash code depend only on the VM and the exact class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		TelemetryHolder th = (TelemetryHolder) obj;
		if (!vm.equals(th.vm)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return vm.hashCode();
	}

	/**
	 * A requested type without stats still gets an empty SparkLineData, so the holder has an entry
	 * for every type.
	 */
	protected void addSparkLines(SparkLineRange sparkLineRange,
			Collection<TelemetryType> types, long nanoTime, VmDataHolder holder,
			FrequencyUnit unit) {
		synchronized (telemetries) {
			for (TelemetryType type : types) {
				SparkLineData data;
				TelemetryStats stats = telemetries.get(type
						.getTelemetryIdentifier());
				if (stats != null) {
					SparkLineWindow.Values values = stats.getSparkLine(
							sparkLineRange, nanoTime);
					data = new SparkLineData(type, unit, sparkLineRange,
							values.getData(), values.getMinimum(), values.getMaximum());
				} else {
					data = new SparkLineData(type, unit, sparkLineRange);
				}
				holder.addSparkLineData(type, data);
			}
		}
	}
}
