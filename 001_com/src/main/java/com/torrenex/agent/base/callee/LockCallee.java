package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Callee;
import com.torrenex.agent.base.LockTracker;

/** Lock-related callee instrumentation. */
@Callee
public class LockCallee {
	/**
	 * Sleeps for the given time and reports the sleep to the {@link LockTracker} if a start time is tracked.
	 * @param millis the number of milliseconds to sleep
	 * @throws InterruptedException if an interrupt occurred during sleep
	 */
	public static void sleep(final long millis) throws InterruptedException {
		final long lockTime = LockTracker.currentStartTime();
		// A start time of 0 means nothing is tracked, so the sleep is not reported.
		if (lockTime != 0) {
			try {
				LockTracker.handleSleep(true, lockTime);
				Thread.sleep(millis);
			} finally {
				LockTracker.handleSleep(false, lockTime);
			}
		} else {
			Thread.sleep(millis);
		}
	}

	/**
	 * Reports a monitor enter on the given object.
	 * @param object the object to lock
	 */
	public static void monitorEntered(final Object object) {
		LockTracker.monitorEnter(object);
	}

	/**
	 * Reports the end of a lock wait if a start time is tracked.
	 */
	public static void lockFinished() {
		final long startTime = LockTracker.currentStartTime();
		if (startTime != 0) {
			LockTracker.finished(startTime);
		}
	}
}
