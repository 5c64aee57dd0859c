package com.torrenex.server.telemetry.values;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Values by time, the newest MAX_SIZE of them.
 */
public class ValueStore {

	private static final int MAX_SIZE = 1000;

	private final Deque<long[]> values = new ArrayDeque<>();

	public synchronized void add(long time, long value) {
		if (values.size() == MAX_SIZE) {
			values.removeFirst();
		}
		values.addLast(new long[] {time, value});
	}
}
