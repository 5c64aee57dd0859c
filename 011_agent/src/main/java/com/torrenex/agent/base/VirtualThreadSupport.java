/*
 * Runtime helper for virtual threads. It reports whether the current thread or a given thread is
 * virtual and returns ids from Thread.threadId. When its class was loaded by the bootstrap loader,
 * it builds carrier thread locals after opening jdk.internal.misc; otherwise, or on any failure,
 * it uses the parent's thread locals. Thread dumps through ThreadDumpWriter are serialized on one
 * lock.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.events.buffer.ProbeLogger;

public class VirtualThreadSupport extends StackWalkingInspector {

    private static boolean initialized = false;

    private static final Object LOCK = new Object() {};

    private final boolean sameLoader;

    public VirtualThreadSupport() {
        // Object's loader is the bootstrap loader, so this is true only when the runtime class,
        // possibly a subclass such as ContinuationThreadSupport, was loaded there too.
        sameLoader = getClass().getClassLoader() == Object.class.getClassLoader();
    }

    @Override
    public <T> ThreadLocal<T> createThreadLocal(Initializer<T> initializer) {
        if (!sameLoader) {
            return super.createThreadLocal(initializer);
        }

        try {
            // openJdkInternal sets a static flag, so later calls skip markIgnored and go straight
            // to building the thread local.
            openJdkInternal();
            return ThreadLocalFactory.create(initializer);
        } catch (Throwable ex) {
            // The failure is logged and the parent's thread local is used; an UnsatisfiedLinkError
            // thrown by the logger itself is swallowed, so the fallback still happens.
            try {
                ProbeLogger.logThrowable(ex);
            } catch (UnsatisfiedLinkError e2) {
            }

            return super.createThreadLocal(initializer);
        }
    }

    @Override
    public boolean isEnabled() {
        return Thread.currentThread().isVirtual();
    }

    @Override
    public boolean isTracked(Thread thread) {
        return thread.isVirtual();
    }

    @Override
    public long getThreadId(Thread thread) {
        return thread.threadId();
    }

    private synchronized void openJdkInternal() {
        if (!initialized) {
            initialized = true;

            markIgnored(String.class, "jdk.internal.misc");
        }
    }

    static class ThreadLocalFactory {
        static <T> ThreadLocal<T> create(Initializer<T> init) {
            // Passes the initializer's initialValue as a method reference to
            // TorrenexCarrierThreadLocal.
            return new TorrenexCarrierThreadLocal<>(init::initialValue);
        }
    }

    @Override
    public long getDefaultValue(String methodDescriptor, boolean letTaskWaitForNative) {
        // All callers share LOCK, so only one ThreadDumpWriter runs at a time. The method returns
        // 0 when writing is unsupported or anything is thrown.
        synchronized (LOCK) {
            try {
                if (!ThreadDumpWriter.isSupported()) {
                    return 0;
                }

                var generator = new ThreadDumpWriter(methodDescriptor, letTaskWaitForNative);
                return generator.write();
            } catch (Throwable ex) {
                ProbeLogger.logThrowable(ex);
                return 0;
            }
        }
    }
}
