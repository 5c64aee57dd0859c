/*
 * Pins the current continuation on start and unpins it on stop, but only when the calling thread
 * is virtual, so start and stop calls must come in pairs. doPrivileged just runs the action.
 * Errors from pin and unpin are logged, never thrown.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.events.buffer.ProbeLogger;
import com.torrenex.agent.base.util.Modules;

import java.util.function.Supplier;

import jdk.internal.vm.Continuation;

public class ContinuationThreadSupport extends VirtualThreadSupport {
    @Override
    public <T> T doPrivileged(Supplier<T> action) {
        return action.get();
    }

    @Override
    public void start() {
        if (isEnabled()) {
            ContinuationPinner.pin();
        }
    }

    @Override
    public void stop() {
        if (isEnabled()) {
            ContinuationPinner.unpin();
        }
    }

    /**
     * Nested so its static initializer, which calls Modules.addOpens for jdk.internal.vm, runs
     * only on the first pin or unpin, which means only after a virtual thread has reached start or
     * stop.
     */
    static class ContinuationPinner {
        static {
            Modules.addOpens(String.class, "jdk.internal.vm");
        }

        public static void pin() {
            try {
                Continuation.pin();
            } catch (Throwable ex) {
                ProbeLogger.logThrowable(ex);
            }
        }

        public static void unpin() {
            try {
                Continuation.unpin();
            } catch (Throwable ex) {
                ProbeLogger.logThrowable(ex);
            }
        }
    }
}
