/*
 * Static front for JFR data collection that chooses a recorder once, at class initialization,
 * based on the JVM. GcDataCollector is chosen when the JVM is not IBM, is version 17 or later and
 * has jdk.jfr; in every other case a no-op recorder stands in. The static methods forward to that
 * recorder. Any Throwable raised there is printed and sets degraded, after which the header/full
 * writeSnapshot writes only empty flags.
 */
package com.torrenex.agent.base.jfr;

import com.torrenex.agent.base.jfr.model.Availability;
import com.torrenex.agent.base.jfr.model.JfrSnapshot;
import com.torrenex.agent.base.util.JavaVersion;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Keep this class independent from JFR classes, since the bridge may be called
 * without the JFR module being available.
 */
public abstract class JfrBridge {

    public interface JfrRecorder extends SnapshotSource {

        void reset();

        void setEnabled(boolean enabled);

        void setTimeOffset(long microsToCurrentTime);

        void writeSnapshot(DataOutputStream out, boolean headerOnly) throws IOException;

        /**
         * @return if data can be collected on the current JVM
         */
        boolean isAvailable();

    }

    private static final JfrRecorder RECORDER;
    private static final Availability AVAILABILITY;

    static {
        // Stays UNAVAILABLE_OTHER, with the no-op recorder, if anything in the checks below
        // throws, for example an Error while loading GcDataCollector.
        Availability availability = Availability.UNAVAILABLE_OTHER;
        JfrRecorder jfrRecorder = null;

        try {
            if (JavaVersion.isIbm()) {
                availability = Availability.UNAVAILABLE_IBM;
            } else if (JavaVersion.majorVersion < 17) {
                availability = Availability.UNAVAILABLE_JAVA_BELOW_17;
            } else {
                try {
                    // Loads the class without initializing it, only to check that jdk.jfr is
                    // present.
                    Class.forName("jdk.jfr.Enabled", false, JfrBridge.class.getClassLoader());
                    jfrRecorder = new GcDataCollector();
                    availability = Availability.AVAILABLE;
                } catch (Exception ignore) {
                    // the jdk.jfr module is not present
                    availability = Availability.UNAVAILABLE_JDK_JFR_MODULE_MISSING;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (jfrRecorder == null) {
            jfrRecorder = new NoOpJfrRecorder();
        }
        RECORDER = jfrRecorder;
        AVAILABILITY = availability;
    }

    public static class NoOpJfrRecorder implements JfrRecorder {

        @Override
        public void reset() {
        }

        @Override
        public void setEnabled(boolean enabled) {
        }

        @Override
        public void setTimeOffset(long microsToCurrentTime) {
        }

        @Override
        public void writeSnapshot(DataOutputStream out, boolean headerOnly) throws IOException {
            writeEmptySnapshot(out, headerOnly);
        }

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public JfrSnapshot takeSnapshot(boolean allowCache) {
            return JfrSnapshot.EMPTY;
        }

    }

    /**
     * Writes false in the same layout as GcDataCollector.writeSnapshot: one boolean for a header,
     * two for a full write.
     */
    private static void writeEmptySnapshot(DataOutputStream out, boolean headerOnly) throws IOException {
        if (headerOnly) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(false);
            out.writeBoolean(false);
        }
    }

    /**
     * No code here clears it, so once set it lasts for the life of the class.
     */
    private static volatile boolean degraded = false;

    public static void reset() {
        try {
            RECORDER.reset();
        } catch (Throwable t) {
            t.printStackTrace();
            degraded = true;
        }
    }

    public static void setEnabled(boolean enabled) {
        try {
            RECORDER.setEnabled(enabled);
        } catch (Throwable t) {
            t.printStackTrace();
            degraded = true;
        }
    }

    public static void setTimeOffset(long microsToCurrentTime) {
        try {
            RECORDER.setTimeOffset(microsToCurrentTime);
        } catch (Throwable t) {
            t.printStackTrace();
            degraded = true;
        }
    }

    /**
     * Writes a full JfrSnapshot without clearing the buffers. If taking the snapshot fails, EMPTY
     * is written and the bridge becomes degraded.
     */
    public static void writeSnapshot(DataOutputStream out) throws IOException {
        JfrSnapshot snapshot = JfrSnapshot.EMPTY;

        try {
            snapshot = RECORDER.takeSnapshot(false);
        } catch (Throwable t) {
            t.printStackTrace();
            degraded = true;
        }
        snapshot.writeTo(out);
    }

    public static SnapshotSource getRecorder() {
        return RECORDER;
    }

    /**
     * Writes only the status flags, not event data.
     */
    public static void writeSnapshot(DataOutputStream out, boolean headerOnly) throws IOException {
        if (degraded) {
            writeEmptySnapshot(out, headerOnly);
        } else {
            RECORDER.writeSnapshot(out, headerOnly);
        }
    }

    public static Availability getAvailability() {
        return AVAILABILITY;
    }

}
