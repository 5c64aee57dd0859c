package com.torrenex.agent.core.engine.recording.timing;

import java.util.TreeSet;

public class DefaultTimingCollector implements TimingCollector {

	private final TreeSet<Long> times = new TreeSet<Long>();

	@Override
	public void add(long time) {
		times.add(time);
	}

	@Override
	public long[] getTimes() {
		return times.stream().mapToLong(Long::longValue).toArray();
	}
}
