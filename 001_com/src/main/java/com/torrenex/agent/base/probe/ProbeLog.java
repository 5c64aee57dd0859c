package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.util.log.DiagnosticLevel;
import com.torrenex.agent.base.util.log.Log;

/**
 * Central abstraction layer for debug logging. The default implementation forwards 
 * everything to the active log.
 *
 */
public class ProbeLog {

    /** Interface for debug listening to probes. */
    public static interface ProbeDebugger {

        /**
         * @return if the logger is active.
         */
        boolean isEnabled();

        /**
         * Checks if messages for a level and task are logged.
         * @param level the level of the message
         * @param taskId the task id of the message
         * @return if logging is allowed
         */
        boolean isLoggable(DiagnosticLevel level, int taskId);

        /**
         * @return true if tracing is enabled
         */
        boolean isTracing();

        /**
         * Log an exception to the debugger.
         * @param t a throwable
         */
        void logException(Throwable t);

        /**
         * Log a message to the debugger.
         * @param level the level of the message
         * @param taskId the task id the message is associated with.
         * @param message the message
         */
        void log(DiagnosticLevel level, int taskId, String message);
    }

    /**
     * An absent property reads as "off" and disables exception logging. Any other value, including
     * "fail", enables it.
     */
    private static boolean probeDebugEnabled = !"off".equals(System.getProperty("jprofiler.probeDebug",
                                                                                "off"));

    /**
     * Only the exact value "fail" makes logged errors end the JVM. An absent property never does.
     */
    private static boolean failOnError = "fail".equals(System.getProperty("jprofiler.probeDebug"));

    /**
     * Volatile so that a debugger replaced by setDebugger is seen by all threads. It must not be
     * null, because every static method dereferences it.
     */
    private static volatile ProbeDebugger debugger = new DefaultProbeDebugger();

    /** Variant with direct output. */
    private static class DefaultProbeDebugger implements ProbeDebugger {
        public void log(DiagnosticLevel level, int taskId, String message) {
            if (Log.isEnabled(level, taskId)) {
                // A newline is appended to each message.
                Log.debugOut0(message + "\n");
            }
        }

        public boolean isLoggable(DiagnosticLevel level, int taskId) {
            return Log.isEnabled(level, taskId);
        }

        public void logException(Throwable t) {
            // Messages are filtered only by level and task, but exceptions only by the probeDebug
            // property.
            if (probeDebugEnabled) {
                Log.infoThrowable(t);
            }
        }

        public boolean isTracing() {
            return true;
        }

        public boolean isEnabled() {
            return true;
        }

    }

    /**
     * Set the debug logger.
     * @param debugger the logger to use.
     */
    public static void setDebugger(ProbeDebugger debugger) {
        ProbeLog.debugger = debugger;
    }

    /**
     * Forwards {@link ProbeDebugger#isEnabled()} to the debugger.
     * 
     * @return if the logger is currently receiving events
     */
    public static boolean isEnabled() {
        return debugger.isEnabled();
    }

    /**
     * Log a debug entry.
     * 
     * @param level List level
     * @param taskId Task ID number
     * @param message Message.
     */
    public static void log(DiagnosticLevel level, int taskId, String message) {
        debugger.log(level, taskId, message);
    }

    /**
     * Log an exception.
     * 
     * @param t Throwable
     */
    public static void logException(Throwable t) {
        debugger.logException(t);
        // The JVM exits even if the debugger discarded the exception.
        if (failOnError) {
            System.exit(1);
        }
    }

    /**
     * Log a raw debug message.
     * 
     * @param message Message.
     */
    public static void logMessage(String message) {
        // Raw messages go out at COMMON level with task 0, and also end the JVM in fail mode.
        debugger.log(DiagnosticLevel.COMMON, 0, message);
        if (failOnError) {
            System.exit(1);
        }
    }

    public static boolean isTracing() {
        return debugger.isTracing();
    }

    public static boolean isLoggable(DiagnosticLevel level, int taskId) {
        return debugger.isLoggable(level, taskId);
    }

}
