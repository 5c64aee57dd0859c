package com.torrenex.agent.base.interception;

import com.torrenex.agent.base.probe.ProbeVerbosity;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.AbstractProbe2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The tracking probes of the profiler's registry (builtin.TrackingInterceptor), by tracking type: the
 * probes that carry a call from one thread or VM to another. The server switches types on and off; each
 * probe marks its type as possible when it could have tracked a call, which the control data reports.
 */
public class FilterRegistry extends AbstractProbe2 {

	private static FilterRegistry current;
	private static ProbeVerbosity verbosity = ProbeVerbosity.DEFAULT;

	private final AbstractProbe[] trackers;
	private final boolean[] possible;
	private final AbstractProbe interceptor = new AbstractProbe.NoopProbeState(true);

	private FilterRegistry(AbstractProbe[] trackers) {
		this.trackers = trackers;
		this.possible = new boolean[trackers.length];
	}

	/**
	 * The tracking type of a probe is its position here.
	 */
	public static FilterRegistry createRegistry(AbstractProbe... trackers) {
		FilterRegistry registry = new FilterRegistry(trackers);
		current = registry;
		resetTracking();
		return registry;
	}

	/**
	 * The probe of the calls that the registry itself intercepts.
	 */
	public AbstractProbe getInterceptor() {
		return interceptor;
	}

	/**
	 * Switches tracking on for the given types and off for all others.
	 */
	public static void update(List<Integer> typeIds, boolean enabled, boolean clearPossible) {
		FilterRegistry registry = current;
		if (registry != null) {
			if (clearPossible) {
				java.util.Arrays.fill(registry.possible, false);
			}
			for (int i = 0; i < registry.trackers.length; i++) {
				registry.trackers[i].tracking(enabled && typeIds.contains(i), registry.possible, i);
			}
		}
	}

	/**
	 * Tracking off for every type.
	 */
	public static void resetTracking() {
		update(java.util.Collections.<Integer>emptyList(), false, true);
	}

	/**
	 * The types that could have been tracked: their count, then a flag each.
	 */
	public static void write(DataOutputStream out) throws IOException {
		FilterRegistry registry = current;
		boolean[] possible = registry == null ? new boolean[0] : registry.possible;
		out.writeShort(possible.length);
		for (boolean flag : possible) {
			out.writeBoolean(flag);
		}
	}

	/**
	 * The verbosity that the tracked calls are recorded with.
	 */
	public static void apply(ProbeVerbosity probeVerbosity) {
		verbosity = probeVerbosity;
	}
}
