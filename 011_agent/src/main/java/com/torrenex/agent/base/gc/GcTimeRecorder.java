package com.torrenex.agent.base.gc;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

/**
 * Recording of the time spent in garbage collection, started and stopped by the GC probe's
 * recording settings.
 */
public class GcTimeRecorder {

    private static boolean recording;
    private static long startValue;
    private static long startGcMillis;
    private static long recordedMicros;

    private GcTimeRecorder() {
    }

    /**
     * Starts recording; the value is the agent's time base at the start.
     */
    public static synchronized void recordStart(long value) {
        startValue = value;
        startGcMillis = totalGcMillis();
        recordedMicros = 0;
        recording = true;
    }

    /**
     * Stops recording; with keep the GC time since the start is kept as the recorded time.
     */
    public static synchronized void recordEnd(boolean keep) {
        if (recording && keep) {
            recordedMicros = (totalGcMillis() - startGcMillis) * 1000L;
        }
        recording = false;
    }

    private static long totalGcMillis() {
        long total = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            total += Math.max(0, bean.getCollectionTime());
        }
        return total;
    }
}
