package com.torrenex.agent.core;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ConcurrentHashMap;

/**
 *	LockOwnerTracker reports threads that block on java.util.concurrent locks to the native agent.
 *	Where possible, the owner thread of the lock is read reflectively from the lock's private owner field
 *	and passed along.
 **/
public class LockOwnerTracker {
	
	/**
	 * Maps a lock class to its owner field. An entry whose field is null records that the class
	 * has no usable owner field, so the search is not repeated. Two threads may search the same
	 * class at once; both find the same result, and the later put wins.
	 */
	private static ConcurrentHashMap<Class, OwnerFieldRef> ownerFieldCache = new ConcurrentHashMap<Class, OwnerFieldRef>();

	/**
	 * The tracking flag is set only while the thread sleeps. The finally block clears it even when
	 * the sleep is interrupted.
	 */
	public static void sleepTracked(long millis) throws InterruptedException {
		Thread thread = Thread.currentThread();
		try {
			setTracking(thread, true);
			Thread.sleep(millis);
		}
		finally {
			setTracking(thread, false);
		}
	}
	
	/**
	 * Sets or clears the tracking flag of the given thread.
	 * @param thread
	 * @param flag
	 */
	public static native void setTracking(Thread thread, boolean flag);

	/**
	 * Reports the current thread as blocked on the given lock, together with the lock's
	 * owner thread if an owner field is known for the lock's class.
	 * @param lock
	 */
	public static void markBlocked(Object lock) {
		// Returns null for a null lock, so a null lock is reported without an owner.
		Field ownerField = findOwnerField(lock);
		if (ownerField != null) {
			markBlockedWithOwner(Thread.currentThread(), readOwnerThread(lock, ownerField), lock);
		}
		else {
			markBlockedLock(Thread.currentThread(), lock);
		}
	}

	/**
	 * Reports the current thread as no longer blocked.
	 * @param lock
	 */
	public static void markUnblocked(Object lock) {
		markUnblockedThread(Thread.currentThread());
	}

	static void registerSynchronizers() {
		try {
			// Fills the cache ahead of use. The first class that cannot be loaded ends the
			// registration, and only the entries put before it remain.
			ownerFieldFor(Class.forName("java.util.concurrent.locks.ReentrantLock$FairSync")); //$NON-NLS-1$
			ownerFieldFor(Class.forName("java.util.concurrent.locks.ReentrantLock$NonfairSync")); //$NON-NLS-1$
						
			ownerFieldFor(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$FairSync")); //$NON-NLS-1$
			ownerFieldFor(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$NonfairSync")); //$NON-NLS-1$
			
			// This shared empty entry marks each class below as having no owner field. Those locks
			// are reported without an owner and skip the reflective search.
			OwnerFieldRef ownerFieldInfo = new OwnerFieldRef();
			ownerFieldCache.put(Class.forName("java.util.concurrent.CountDownLatch$Sync"), ownerFieldInfo); //$NON-NLS-1$
			ownerFieldCache.put(Class.forName("java.util.concurrent.FutureTask$Sync"), ownerFieldInfo); //$NON-NLS-1$
			ownerFieldCache.put(Class.forName("java.util.concurrent.Semaphore$FairSync"), ownerFieldInfo); //$NON-NLS-1$
			ownerFieldCache.put(Class.forName("java.util.concurrent.Semaphore$NonfairSync"), ownerFieldInfo); //$NON-NLS-1$
			ownerFieldCache.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), ownerFieldInfo); //$NON-NLS-1$
			ownerFieldCache.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), ownerFieldInfo); //$NON-NLS-1$
			ownerFieldCache.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer"), ownerFieldInfo); //$NON-NLS-1$
			ownerFieldCache.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject"), ownerFieldInfo); //$NON-NLS-1$
			ownerFieldCache.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer"), ownerFieldInfo); //$NON-NLS-1$
			ownerFieldCache.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer$ConditionObject"), ownerFieldInfo); //$NON-NLS-1$
			
			ownerFieldCache.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferStack"), ownerFieldInfo); //$NON-NLS-1$
			ownerFieldCache.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferQueue"), ownerFieldInfo); //$NON-NLS-1$
			ownerFieldCache.put(Class.forName("java.util.concurrent.Exchanger$Node"), ownerFieldInfo); //$NON-NLS-1$
		}
		catch (ClassNotFoundException e) {
			/* ignore missing classes */
		}
	}

	/**
	 * Returns the thread stored in the owner field of the given lock or {@code null}.
	 * 
	 * @param object  the lock object
	 * @param field   the owner thread field
	 * @return the owner thread or {@code null}
	 */
	private static Thread readOwnerThread(Object object, Field field) {
		if (field != null) {
			try {
				// The cast holds because only fields of type Thread are kept. The owner may be
				// null when no thread holds the lock.
				return (Thread) field.get(object);
			} catch (IllegalAccessException ex) {
				return null;
			}
		}
		return null;
	}

	private static Field findOwnerField(Object lock) {
		if (lock == null) {
			return null;
		}
		OwnerFieldRef ownerFieldInfo = ownerFieldFor(lock.getClass());
		return ownerFieldInfo.ownerField;
	}
	private static OwnerFieldRef ownerFieldFor(final Class type) {
		OwnerFieldRef ownerFieldInfo = ownerFieldCache.get(type);
		if (ownerFieldInfo == null) {
			// Runs the lookup with the agent's own permissions, so that getDeclaredField and
			// setAccessible are not checked against the calling code under a security manager.
			ownerFieldInfo = (OwnerFieldRef) AccessController.doPrivileged(new PrivilegedAction() {
				public OwnerFieldRef locateOwnerFieldInfo() {
					return locateOwnerField(type);
				}

				@Override
				public java.lang.Object run() {
					return locateOwnerFieldInfo();
				}
			});
			ownerFieldCache.put(type, ownerFieldInfo);
		}
		return ownerFieldInfo;
	}
	
	private static OwnerFieldRef locateOwnerField(Class searchType) {
		OwnerFieldRef result = new OwnerFieldRef();
		Class type = searchType;
		// Walks up the superclasses and tries "owner", then "exclusiveOwnerThread", in each one.
		// The walk stops at the first usable field or past Object. For a ReentrantLock sync it
		// reaches AbstractOwnableSynchronizer, which declares exclusiveOwnerThread.
		while (result.ownerField == null && type != null) {
			try {
				type = tryOwnerField(type, result, "owner"); //$NON-NLS-1$
			}
			catch (NoSuchFieldException e) {
				try {
					type = tryOwnerField(type, result, "exclusiveOwnerThread"); //$NON-NLS-1$
				}
				catch (NoSuchFieldException e1) {
					type = type.getSuperclass();
				}
			}
		}
		return result;
	}

	/**
	 * Returns type unchanged on success, which ends the loop because ownerField is then set. It
	 * returns null to end the search when the name exists but the field is unusable. Superclasses
	 * and the second name are then not tried. A missing field throws before ownerField is
	 * assigned.
	 */
	private static Class tryOwnerField(Class type, OwnerFieldRef result, String fieldName) throws NoSuchFieldException {
		result.ownerField = type.getDeclaredField(fieldName);
		
		// fields are only accepted if they are of type Thread.
		if (result.ownerField.getType() != Thread.class) {
			type = null;
			result.ownerField = null;
		}
		// if they are, we attempt to set them accessible.
		else {
			try {
				result.ownerField.setAccessible(true);
			}
			catch (RuntimeException e1) {
				// Without access rights, or in a module that is not opened to the agent, the field is
				// discarded.
				type = null;
				result.ownerField = null;
			}
		}
		return type;
	}

	/**
	 * The holder lets a "no field" result be cached, since ConcurrentHashMap rejects null values.
	 */
	private static class OwnerFieldRef {
		Field ownerField;
	}
	
	// Native
	
	public static native void markBlockedLock(Thread thread, Object lock);
	
	private static native void markBlockedWithOwner(Thread thread, Thread owner, Object lock);
	
	private static native void markUnblockedThread(Thread thread);
}
