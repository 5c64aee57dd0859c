package com.torrenex.server.threshold;

import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.core.ServerContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The threshold events of all VMs, oldest first. An event starts with the interval whose value is past a threshold
 * and ends with the one whose value is back; its times are wall-clock ms.
 */
public class ThresholdEvents {

	public static class Event {
		private final VM vm;
		private final SampleValue sample;
		private final long startTime;
		private volatile long endTime = Long.MIN_VALUE;

		Event(VM vm, SampleValue sample, long startTime) {
			this.vm = vm;
			this.sample = sample;
			this.startTime = startTime;
		}

		public VM getVm() {
			return vm;
		}

		/**
		 * The change that started the event.
		 */
		public SampleValue getSample() {
			return sample;
		}

		public long getStartTime() {
			return startTime;
		}

		/**
		 * Long.MIN_VALUE while the event goes on.
		 */
		public long getEndTime() {
			return endTime;
		}
	}

	private final List<Event> events = new ArrayList<>();

	/**
	 * startTime and endTime (nanoTime) are those of the interval whose value changed the threshold's state.
	 */
	public synchronized void add(long startTime, long endTime, SampleValue value, VM vm, ServerContext context) {
		ThresholdIdentifier identifier = value.getIdentifier();
		if (value.isExceeded()) {
			Event event = new Event(vm, value, toWallClock(startTime));
			events.add(event);
			context.getThresholdStore().setStartTime(identifier, vm, event.startTime);
		} else {
			for (Event event : events) {
				if (event.endTime == Long.MIN_VALUE && event.vm.equals(vm) && event.sample.getIdentifier().equals(identifier)) {
					event.endTime = toWallClock(endTime);
				}
			}
			context.getThresholdStore().setStartTime(identifier, vm, Long.MIN_VALUE);
		}
	}

	public synchronized List<Event> getEvents() {
		return new ArrayList<>(events);
	}

	private static long toWallClock(long nanoTime) {
		return System.currentTimeMillis() - (System.nanoTime() - nanoTime) / 1000 / 1000;
	}
}
