package com.torrenex.agent.base;

import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Reports sleeps, waits and contended monitor entries of the current thread to the native agent.
 */
public class MonitorTracker {
    /**
     * While false, currentThreadId returns 0 and every record method returns without reporting.
     */
    private static boolean enabled = false;

    // Owner field lookup per monitor class
    private static ConcurrentHashMap<Class, OwnerFieldHolder> fieldCache = new ConcurrentHashMap();

    static void setEnabled(boolean flag) {
        enabled = flag;
    }

    public static long currentThreadId() {
        // 0 means untracked: either tracking is disabled or the thread uses the shared default
        // context with id 0.
        if (!enabled) {
            return 0;
        }

        ThreadContext context = ThreadContext.currentContext();
        return context.threadId;
    }

    public static void recordSleep(boolean compatibility) {
        long threadId = currentThreadId();

        if (threadId == 0) {
            return;
        }

        MonitorNatives.handleSleep(compatibility, threadId);
    }

    /**
     * Monitors whose class has a Thread owner field are reported as contended enters with their
     * current owner. All others, including a null monitor, are reported as waits.
     */
    public static void recordMonitorEnter(Object monitorObject) {
        long threadId = currentThreadId();

        if (threadId == 0) {
            return;
        }

        // Check/cache owner field
        Field ownerField = ownerField(monitorObject);
        if (ownerField != null) {
            // The owner is read at this moment. It may be null if the lock was just released or
            // the field could not be read.
            MonitorNatives.registerContendedEnter(ownerOf(monitorObject, ownerField), monitorObject, threadId);
        } else {
            MonitorNatives.registerWait(monitorObject, threadId);
        }
    }

    /**
     * Preloads the cache. The lock syncs get their owner-field holders built now. The
     * synchronizers below share an empty holder, so they are reported as waits and never searched.
     */
    static void registerLockClasses() {
        try {
            // Default locks and their synchronizers
            holderFor(Class.forName("java.util.concurrent.locks.ReentrantLock$FairSync"));
            holderFor(Class.forName("java.util.concurrent.locks.ReentrantLock$NonfairSync"));
            holderFor(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$FairSync"));
            holderFor(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$NonfairSync"));

            // Classes registered without an owner field
            OwnerFieldHolder ownerFieldHolder = new OwnerFieldHolder();

            // Synchronizers
            putIfPresent("java.util.concurrent.CountDownLatch$Sync", ownerFieldHolder);
            putIfPresent("java.util.concurrent.FutureTask$Sync", ownerFieldHolder);
            putIfPresent("java.util.concurrent.Semaphore$FairSync", ownerFieldHolder);
            putIfPresent("java.util.concurrent.Semaphore$NonfairSync", ownerFieldHolder);
            putIfPresent("java.util.concurrent.SynchronousQueue$Node", ownerFieldHolder);
            putIfPresent("java.util.concurrent.SynchronousQueue$Node", ownerFieldHolder);
            putIfPresent("java.util.concurrent.locks.AbstractQueuedSynchronizer", ownerFieldHolder);
            putIfPresent("java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject", ownerFieldHolder);
            putIfPresent("java.util.concurrent.locks.AbstractQueuedLongSynchronizer", ownerFieldHolder);
            putIfPresent("java.util.concurrent.locks.AbstractQueuedLongSynchronizer$ConditionObject", ownerFieldHolder);

            // Queues
            putIfPresent("java.util.concurrent.SynchronousQueue$TransferStack", ownerFieldHolder);
            putIfPresent("java.util.concurrent.SynchronousQueue$TransferQueue", ownerFieldHolder);

            // Misc
            putIfPresent("java.util.concurrent.Exchanger$Node", ownerFieldHolder);
        } catch (ClassNotFoundException ex) {
        }
    }

    /**
     * Classes that a Java version does not have (FutureTask$Sync is gone since Java 7) are
     * skipped, so the others are still registered.
     */
    private static void putIfPresent(String className, OwnerFieldHolder holder) {
        try {
            fieldCache.put(Class.forName(className), holder);
        } catch (ClassNotFoundException ex) {
        }
    }

    /**
     * Reads out the owner of a monitor if provided owner field is not null.
     */
    private static Thread ownerOf(Object monitor, Field ownerField) {
        if (ownerField != null) {
            try {
                // The cast holds because tryOwnerField keeps only Thread fields.
                return (Thread) ownerField.get(monitor);
            } catch (IllegalAccessException ex) {
                // Ignore exception for non-accessible field
            }
        }

        return null;
    }

    /**
     * Returns the owner field of the monitor's class, or null if there is none.
     */
    private static Field ownerField(Object monitor) {
        if (monitor == null) {
            return null;
        }

        // Check/cache owner field
        Field ownerField;

        // Every class seen is cached, including classes with no owner field, so the search runs
        // once per class.
        ownerField = holderFor(monitor.getClass()).ownerField;

        return ownerField;
    }

    private static OwnerFieldHolder holderFor(Class monitorClass) {
        OwnerFieldHolder holder = fieldCache.get(monitorClass);

        // Two threads may build a holder for the same class at once. The later put replaces the
        // earlier one, and both come from the same search.
        if (holder == null) {
            // The search runs through the platform helper's doPrivileged;
            // ContinuationThreadSupport runs it directly.
            holder = PlatformSupport.getPlatformHelper().doPrivileged((Supplier<OwnerFieldHolder>) () -> {
                return buildHolder(monitorClass);
            });

            fieldCache.put(monitorClass, holder);
        }
        return holder;
    }

    /**
     * Searches the monitor class and its superclasses for an owner field.
     */
    private static OwnerFieldHolder buildHolder(Class monitorClass) {
        OwnerFieldHolder holder = new OwnerFieldHolder();
        Class monitorClassOrSuper = monitorClass;

        // Each class is checked for "owner", then "exclusiveOwnerThread", before moving to its
        // superclass. For example, ReentrantLock$NonfairSync declares neither, so the search
        // climbs to AbstractOwnableSynchronizer.
        while (holder.ownerField == null && monitorClassOrSuper != null) {
            try {
                monitorClassOrSuper = tryOwnerField(monitorClassOrSuper, holder, "owner");
            } catch (NoSuchFieldException ex) {
                try {
                    monitorClassOrSuper = tryOwnerField(monitorClassOrSuper, holder, "exclusiveOwnerThread");
                } catch (NoSuchFieldException ex2) {
                    // The superclass of Object is null, which ends the loop with no field.
                    monitorClassOrSuper = monitorClassOrSuper.getSuperclass();
                }
            }
        }

        return holder;
    }

    // Stores the named field on the holder if it is an accessible Thread field;
    // otherwise clears it and returns null, which ends the search.
    private static Class tryOwnerField(Class c, OwnerFieldHolder h, String n) throws NoSuchFieldException {
        // getDeclaredField sees only this class's own fields, which is why the superclasses are
        // walked.
        h.ownerField = c.getDeclaredField(n);
        if (h.ownerField.getType() != Thread.class) {
            c = null;
            h.ownerField = null;
        } else {
            try {
                Reflect.setAccessible(h.ownerField, true);
            } catch (SecurityException ex) {
                // Field not settable, skip
                c = null;
                h.ownerField = null;
            }
        }

        return c;
    }

    private static class OwnerFieldHolder {
        Field ownerField;
    }

    public static class MonitorNatives {
        static {
            try {
                // A failure is printed rather than thrown, so loading this class does not fail.
                NativeAgentMethods.register(MonitorNatives.class, 31);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        public static native void registerContendedEnter(Thread monitorThread, Object thisObject, long threadId);

        public static native void registerWait(Object thisObject, long threadId);

        public static native void finished(long threadId);

        public static native void handleSleep(boolean compatibility, long threadId);
    }
}
