/*
 * Static front for probe diagnostics. Every call goes to a replaceable Logger, by default one that
 * writes through Log, and setLogger swaps it; the field is volatile, so other threads see a swap.
 * Two flags, read once at class load from a debug system property, control throwable output and
 * exit on error.
 */
package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.util.log.DiagnosticLevel;
import com.torrenex.agent.base.util.log.Log;

/**
 * There is the possibility of providing a more sophisticated logger.
 *
 */
public class ProbeLogger {
    /**
     * Any value but "off" turns debug on, and an unset property counts as "off".
     */
    private static boolean debugEnabled = !"off".equals(System.getProperty("jprofiler.probeDebug", "off"));
    /**
     * Only the value "fail" sets this, and that value also turns debug on; logThrowable and
     * logMessage then exit the JVM with status 1 after logging, whichever logger is installed.
     */
    private static boolean failOnError = "fail".equals(System.getProperty("jprofiler.probeDebug"));
    private static volatile Logger logger = new DefaultLogger();
    public interface Logger {
        public boolean isDebugEnabled();
        public void log(DiagnosticLevel level, int label, String msg);
        public boolean isEnabled(DiagnosticLevel level, int label);
        public void logThrowable(Throwable t);
        public boolean isReportingEnabled();
    }

    private static class DefaultLogger implements Logger {

        @Override
        public void log(DiagnosticLevel level, int label, String msg) {
            if (Log.isEnabled(level, label)) {
                // Each message gets a trailing newline.
                Log.debugOut0(msg + "\n");
            }
        }

        @Override
        public boolean isEnabled(DiagnosticLevel level, int label) {
            return Log.isEnabled(level, label);
        }

        @Override
        public void logThrowable(Throwable t) {
            // Throwables are written only with debug on, whatever their level.
            if (debugEnabled) {
                Log.infoThrowable(t);
            }
        }

        @Override
        public boolean isReportingEnabled() {
            return true;
        }

        @Override
        public boolean isDebugEnabled() {
            return debugEnabled;
        }

    }
    public static void setLogger(Logger logger) {
        ProbeLogger.logger = logger;
    }

    public static boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public static void log(DiagnosticLevel level, int label, String msg) {
        logger.log(level, label, msg);
    }

    /**
     * A throwable at a diagnostic level: written, like logThrowable, when that level is enabled.
     */
    public static void log(DiagnosticLevel level, int label, Throwable t) {
        // Goes through logThrowable, so a set fail flag exits here too.
        if (isEnabled(level, label)) {
            logThrowable(t);
        }
    }

    public static void logThrowable(Throwable t) {
        logger.logThrowable(t);
        if (failOnError) {
            System.exit(1);
        }
    }
    public static void logMessage(String msg) {
        logger.log(DiagnosticLevel.COMMON, 0, msg);
        if (failOnError) {
            System.exit(1);
        }
    }
    public static boolean isReportingEnabled() {
        return logger.isReportingEnabled();
    }
    public static boolean isEnabled(DiagnosticLevel level, int label) {
        return logger.isEnabled(level, label);
    }
}
