package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Callee;
import com.torrenex.agent.base.LockTracker;
import com.torrenex.agent.base.util.ReflectionUtil;
import com.torrenex.agent.base.util.reflect.MethodUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.AbstractOwnableSynchronizer;
import java.util.concurrent.locks.LockSupport;

/** Lock-related callee instrumentation. */
@Callee
public class LockCallee8 {
	/** The offset of the field 'exclusiveOwnerThread' of an 'AbstractOwnableSynchronizer', or 0 if not available. */
	private static final long	exclusiveOwnerThreadOffset;
	/** The {@code Method} to get the exclusive owner thread of an 'AbstractOwnableSynchronizer', only looked up if the field offset is not available. */
	private static final Method	getExclusiveOwnerThreadMethod;
	static {
		// The field offset is preferred; the getter is only looked up when the offset is 0, and
		// both may end up unset, in which case owners are never resolved.
		long fieldOffset = 0L;
		try {
			final Field field = AbstractOwnableSynchronizer.class.getDeclaredField("exclusiveOwnerThread");
			fieldOffset = ReflectionUtil.fieldOffset(field);
		} catch (final Throwable e) {
			e.printStackTrace();
		}
		Method m = null;
		if (fieldOffset == 0L) {
			try {
				m = AbstractOwnableSynchronizer.class.getDeclaredMethod("getExclusiveOwnerThread");
				MethodUtil.makeAccessible(m);
			} catch (final NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		getExclusiveOwnerThreadMethod = m;
		exclusiveOwnerThreadOffset = fieldOffset;
	}

	/**
	 * Records a wait on the given object, with its owner in case of an 'AbstractOwnableSynchronizer', if a start time is tracked.
	 * @param object the object being locked
	 */
	public static void beforeLock(final Object object) {
		final long startTime = LockTracker.currentStartTime();
		if (startTime != 0L) {
			recordLockWait(object, startTime);
		}
	}

	/**
	 * Records a lock wait start.
	 * @param object the object being waited for
	 * @param startTime the wait start timestamp
	 */
	private static void recordLockWait(Object object, final long startTime) {
		// Only for synchronizers is an owner looked for; a found owner turns the wait into a
		// contended enter on that thread.
		if (object instanceof AbstractOwnableSynchronizer) {
			Thread ownerThread = null;
			try {
				// A failed read in either path leaves the owner null, so the wait is recorded as a
				// plain wait.
				if (exclusiveOwnerThreadOffset != 0L) {
					ownerThread = (Thread) ReflectionUtil.getObject(object, exclusiveOwnerThreadOffset);
				} else if (getExclusiveOwnerThreadMethod != null) {
					ownerThread = (Thread) getExclusiveOwnerThreadMethod.invoke(object, MethodUtil.NO_ARGS);
				}
			} catch (final Throwable t) {
				// owner stays unknown
			}
			if (ownerThread != null) {
				LockTracker.registerContendedEnter(ownerThread, object, startTime);
			} else {
				LockTracker.registerWait(object, startTime);
			}
		} else {
			if (object != null) {
				// Only an exact ForkJoinPool is reported as a null object; subclasses keep their
				// instance.
				if (object.getClass().equals(ForkJoinPool.class)) {
					object = null;
				}
			}
			LockTracker.registerWait(object, startTime);
		}
	}

	/**
	 * Records a wait on the park blocker of the current thread if a start time is tracked.
	 */
	public static void onParkBlocker() {
		final long startTime = LockTracker.currentStartTime();
		final Thread currentThread = Thread.currentThread();
		if (startTime != 0) {
			// The blocker is null when the thread parked without one; recordLockWait then records
			// a wait on null.
			final Object blocker = LockSupport.getBlocker(currentThread);
			recordLockWait(blocker, startTime);
		}
	}
}
