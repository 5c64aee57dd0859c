package com.torrenex.agent.core.engine.telemetry;

import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.probe3.telemetry.TrackedValue;
import com.torrenex.agent.core.probe3.tracking.CallFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * The telemetry requests of a recorder by the names they track; an empty list of names tracks everything.
 */
public class TelemetryIndexes {

	private static class Index {

		private final List<MetricSeries> series = new ArrayList<MetricSeries>();

		public synchronized void add(String[] path, MetricSeries request) {
			series.add(request);
		}

		public synchronized void remove(String[] path, MetricSeries request) {
			series.remove(request);
		}

		public synchronized void clear() {
			series.clear();
		}

		synchronized void add(String name, long value) {
			for (MetricSeries request : series) {
				String[] names = request.getNames();
				boolean matches = names == null || names.length == 0;
				for (int i = 0; !matches && i < names.length; i++) {
					matches = names[i].equals(name);
				}
				if (matches) {
					request.add(value);
				}
			}
		}
	}

	/**
	 * Times of hotspot entries.
	 */
	public static class TimeIndex extends Index {

		public void add(BaseEntry entry) {
			add(entry.getName(), entry.getTiming(BaseEntry.DURATION));
		}
	}

	/**
	 * Rates of the events of tracked values.
	 */
	public static class RateIndex extends Index {

		public void add(TrackedValue value, int eventId, CallFrame event) {
			add(String.valueOf(value.getValue()), event.getAmount());
		}
	}

	/**
	 * Ratios of the events of tracked values: their durations.
	 */
	public static class RatioIndex extends Index {

		public void add(TrackedValue value, int eventId, CallFrame event) {
			add(String.valueOf(value.getValue()), event.getDuration());
		}
	}
}
