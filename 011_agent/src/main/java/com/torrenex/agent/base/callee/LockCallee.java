/*
 * Static hooks that report thread blocking to MonitorTracker. Lock attempts and parks are
 * classified either as contention on an owned synchronizer or as a plain wait, sleeps are
 * bracketed by start and end notices, and recordEnd reports that the thread finished. When
 * MonitorTracker.currentThreadId returns 0, each hook reports nothing and only sleep does its
 * plain action. The static initializer works out how to read a synchronizer's owner thread: it
 * prefers a raw field offset and falls back to the reflective getExclusiveOwnerThread.
 */
package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Keep;
import com.torrenex.agent.base.MonitorTracker;
import com.torrenex.agent.base.util.UnsafeAccess;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.AbstractOwnableSynchronizer;
import java.util.concurrent.locks.LockSupport;

@Keep
public class LockCallee {
	private static final long exclusiveOwnerThreadOffset;
	private static final Method exclusiveOwnerThreadMethod;

	static {
		// An offset of 0 means the field lookup failed. Only then is the getter looked up, so at
		// most one of the two access paths is set.
		long offset = 0l;
		try {
			offset = UnsafeAccess.objectFieldOffset2(AbstractOwnableSynchronizer.class.getDeclaredField("exclusiveOwnerThread"));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		Method method = null;
		if (offset == 0l) {
			try {
				method = AbstractOwnableSynchronizer.class.getDeclaredMethod("getExclusiveOwnerThread");
				Reflect.makeAccessible(method);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		exclusiveOwnerThreadMethod = method;
		exclusiveOwnerThreadOffset = offset;
	}

	public static void recordLock(Object lock) {
		long threadId = MonitorTracker.currentThreadId();
		if (threadId != 0l) {
			recordContention(lock, threadId);
		}
	}

	private static void recordContention(Object parkBlocker, long threadId) {
		// A synchronizer whose owner can be read is reported as a contended enter on that owner.
		// If the owner can't be read or is null, the event counts as a plain wait.
		if (parkBlocker instanceof AbstractOwnableSynchronizer) {
			Thread owner = null;
			// Read failures are ignored and leave owner null, which falls through to the wait
			// branch.
			try {
				if (exclusiveOwnerThreadOffset != 0l) {
					owner = (Thread) UnsafeAccess.getObject2(parkBlocker, exclusiveOwnerThreadOffset);
				} else if (exclusiveOwnerThreadMethod != null) {
					owner = (Thread) exclusiveOwnerThreadMethod.invoke(parkBlocker, Reflect.NO_ARGS);
				}
			} catch (Throwable e) {
			}
			if (owner != null) {
				MonitorTracker.MonitorNatives.registerContendedEnter(owner, parkBlocker, threadId);
			} else {
				MonitorTracker.MonitorNatives.registerWait(parkBlocker, threadId);
			}
		} else {
			// A blocker whose class is exactly ForkJoinPool is replaced by null, so the wait is
			// recorded without that pool as its object.
			if (parkBlocker != null && parkBlocker.getClass().equals(ForkJoinPool.class)) {
				parkBlocker = null;
			}
			MonitorTracker.MonitorNatives.registerWait(parkBlocker, threadId);
		}
	}

	public static void recordPark() {
		long threadId = MonitorTracker.currentThreadId();
		if (threadId != 0l) {
			// The blocker is whatever was passed to LockSupport.park for this thread, and it may
			// be null.
			Object parkBlocker = LockSupport.getBlocker(Thread.currentThread());
			recordContention(parkBlocker, threadId);
		}
	}

	public static void sleep(long millis) throws InterruptedException {
		long threadId = MonitorTracker.currentThreadId();
		if (threadId != 0l) {
			// handleSleep(false) runs in finally, so an interrupted sleep still closes its
			// interval before InterruptedException propagates.
			try {
				MonitorTracker.MonitorNatives.handleSleep(true, threadId);
				Thread.sleep(millis);
			} finally {
				MonitorTracker.MonitorNatives.handleSleep(false, threadId);
			}
		} else {
			Thread.sleep(millis);
		}
	}

	public static void recordEnd() {
		long threadId = MonitorTracker.currentThreadId();
		if (threadId != 0l) {
			MonitorTracker.MonitorNatives.finished(threadId);
		}
	}
}
