package com.torrenex.telemetry;

import com.google.inject.Guice;
import com.torrenex.agent.config.VmType;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.server.core.ServerContext;
import com.torrenex.server.metrics.MetricKind;
import com.torrenex.server.telemetry.stats.TelemetryStats.RecordMode;
import com.torrenex.server.threshold.ThresholdEvents;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VmTelemetryTest {

	private static final long INTERVAL = TimeUnit.SECONDS.toNanos(10);
	private static final long MINUTE = TimeUnit.MINUTES.toNanos(1);
	private static final PersistentTelemetryIdentifier USED = new PersistentTelemetryIdentifier("heap", "used");

	private final ServerContext context = Guice.createInjector().getInstance(ServerContext.class);
	private final ServerTelemetry server = new ServerTelemetry(context, new VM(VmType.GROUP, 0, 0, "", ""));

	/**
	 * Six intervals of one minute: the values of a range come back per sub id, the minute is a point of the hour's
	 * spark line, and the cached spark lines average the minute per telemetry.
	 */
	@Test
	void valuesComeBackPerTelemetryAndAsSparkLines() {
		long minute = Math.floorDiv(System.nanoTime(), MINUTE) * MINUTE - MINUTE;
		VmTelemetry vm = active(new VM(VmType.NAMED, 1, 1, "vm", ""), minute);
		TelemetryIdentifier free = new TelemetryIdentifier("heap", "free");
		for (int i = 0; i < 6; i++) {
			long start = minute + i * INTERVAL;
			vm.recordValue(start, start + INTERVAL, USED, 10 * (i + 1), true, true, RecordMode.BOTH);
			vm.recordValue(start, start + INTERVAL, free, 5, false, true, RecordMode.BOTH);
			assertEquals(1, vm.recordAndCount(INTERVAL, start, MetricKind.TELEMETRY));
		}
		Map<String, long[]> values = new HashMap<>();
		vm.fillValues("heap", values, 4, 1);
		assertArrayEquals(new long[] {20, 30, 40, 50}, values.get("used"));
		assertArrayEquals(new long[] {5, 5, 5, 5}, values.get("free"));

		TelemetryType type = new TelemetryType(USED, "Used heap");
		SparkLineData line = vm.createDataHolder(VmFilter.CONNECTED, SparkLineRange.LAST_HOUR, List.of(type), minute + MINUTE - 1,
				System.currentTimeMillis(), FrequencyUnit.PER_MINUTE).getSparkLineData(type);
		assertEquals(35, line.getData()[59]);
		assertEquals(Long.MIN_VALUE, line.getData()[58]);
		assertEquals(35, line.getMaximum());

		List<List<TelemetryIdentifier>> selected = new ArrayList<>();
		List<long[]> stored = new ArrayList<>();
		TelemetryHolder.SparkLineSource source = new TelemetryHolder.SparkLineSource() {
			@Override
			public Integer selectIdentifiers(List<TelemetryIdentifier> ids) {
				selected.add(ids);
				return 7;
			}

			@Override
			public void storeSparkLines(Integer cacheId, VM vmOfLine, long[] data) {
				stored.add(data);
			}
		};
		assertTrue(vm.collectSparkLines(source, MetricKind.MINUTE));
		assertTrue(vm.collectSparkLines(source, MetricKind.MINUTE));
		assertEquals(List.of(List.of(USED, free)), selected);
		assertArrayEquals(new long[] {35, 5}, stored.get(0));
	}

	/**
	 * A deactivated VM counts no more, drops its values, leaves the connected VMs and, an hour later, the recent
	 * ones; it goes stale 25 hours after.
	 */
	@Test
	void deactivatedVmEndsItsTelemetryAndGoesStale() {
		long now = System.nanoTime();
		long hour = TimeUnit.HOURS.toNanos(1);
		VmTelemetry vm = active(new VM(VmType.NAMED, 1, 1, "vm", ""), now);
		vm.recordValue(now, now + INTERVAL, USED, 10, false, true, RecordMode.BOTH);
		vm.recordAndCount(INTERVAL, now, MetricKind.TELEMETRY);
		assertFalse(vm.isStale(now + 26 * hour));

		vm.deactivate(now);
		assertEquals(0, vm.recordAndCount(INTERVAL, now + INTERVAL, MetricKind.TELEMETRY));
		Map<String, long[]> values = new HashMap<>();
		vm.fillValues("heap", values, 1, 0);
		assertTrue(values.isEmpty());
		assertNull(vm.createDataHolder(VmFilter.CONNECTED, SparkLineRange.LAST_HOUR, List.of(), now, 0, FrequencyUnit.PER_MINUTE));
		assertFalse(vm.createDataHolder(VmFilter.RECENT, SparkLineRange.LAST_HOUR, List.of(), now, 0, FrequencyUnit.PER_MINUTE).isActive());
		assertNull(vm.createDataHolder(VmFilter.RECENT, SparkLineRange.LAST_HOUR, List.of(), now + 2 * hour, 0, FrequencyUnit.PER_MINUTE));
		assertFalse(vm.isStale(now + 25 * hour));
		assertTrue(vm.isStale(now + 26 * hour));
	}

	/**
	 * A value past an enabled threshold starts an event at the start of its interval; it goes on while values stay
	 * past it, also when the thresholds are set anew, and a value back below ends it.
	 */
	@Test
	void thresholdEventsStartAndEnd() {
		VM vmId = new VM(VmType.NAMED, 1, 1, "vm", "");
		long start = System.nanoTime() - 4 * INTERVAL;
		VmTelemetry vm = active(vmId, start);
		Threshold disabled = new Threshold(USED, "any", 0);
		disabled.setEnabled(false);
		vm.updateThresholds(List.of(new Threshold(USED, null, 100), disabled));
		ThresholdIdentifier identifier = new ThresholdIdentifier(USED, null);

		vm.recordValue(start, start + INTERVAL, USED, 150, false, true, RecordMode.BOTH);
		vm.recordValue(start + INTERVAL, start + 2 * INTERVAL, USED, 120, false, true, RecordMode.BOTH);
		List<ThresholdEvents.Event> events = server.getThresholdEvents().getEvents();
		assertEquals(1, events.size());
		ThresholdEvents.Event event = events.get(0);
		assertEquals(identifier, event.getSample().getIdentifier());
		assertEquals(System.currentTimeMillis() - 40_000, event.getStartTime(), 1000.0);
		assertEquals(event.getStartTime(), context.getThresholdStore().getStartTime(identifier, vmId));

		vm.updateThresholds(List.of(new Threshold(USED, null, 100)));
		vm.recordValue(start + 2 * INTERVAL, start + 3 * INTERVAL, USED, 130, false, true, RecordMode.BOTH);
		vm.recordValue(start + 3 * INTERVAL, start + 4 * INTERVAL, USED, 50, false, true, RecordMode.BOTH);
		assertEquals(1, server.getThresholdEvents().getEvents().size());
		assertEquals(System.currentTimeMillis(), event.getEndTime(), 1000.0);
		assertEquals(Long.MIN_VALUE, context.getThresholdStore().getStartTime(identifier, vmId));
	}

	private VmTelemetry active(VM vm, long nanoTime) {
		VmTelemetry telemetry = new VmTelemetry(context, server, vm, nanoTime);
		telemetry.activate(nanoTime, false, true, "", 0);
		return telemetry;
	}
}
