package com.torrenex.agent.base.util.log;

import com.torrenex.agent.base.NativeAgentMethods;
import com.torrenex.agent.base.events.buffer.ProbeLogger;

/**
 * Log output.
 */
public class Log {
    private static final String packageName = Log.class.getPackage().getName();

    static {
        try {
            NativeAgentMethods.register(Log.class, 26);
            loggedSubSystems = getLoggedSubSystems0();
            debugLevel = getDebugLevel0();
        } catch (Throwable e) {
        }
    }

    public static native void debugOut0(String s);

    private static native int getLoggedSubSystems0();

    private static native int getDebugLevel0();

    private static int loggedSubSystems;
    private static int debugLevel;

    /**
     * Checks the cached debug level and subsystem mask.
     */
    public static boolean isEnabled(DiagnosticLevel subSystem, int level) {
        // COMMON passes regardless of the subsystem mask. Every subsystem still needs level at or
        // below the cached debug level.
        return level <= debugLevel && (subSystem == DiagnosticLevel.COMMON || (subSystem.getMask() & loggedSubSystems) > 0);
    }

    /**
     * Log a message for a subsystem at a debug level.
     */
    public static void log(DiagnosticLevel subSystem, int level, String s) {
        // No enabled check happens here; filtering is left to ProbeLogger.
        ProbeLogger.log(subSystem, level, s);
    }

    public static void logObject(DiagnosticLevel subSystem, int level, Object o) {
        if (o == null) {
            log(subSystem, level, "null");
        } else {
            log(subSystem, level, o.toString());
        }
    }

    /**
     * Log a throwable at a certain debug level.
     */
    public static void logThrowable(DiagnosticLevel subSystem, int level, Throwable t) {
        // Checked first so no frame strings are built when the level is off.
        if (ProbeLogger.isEnabled(subSystem, level)) {
            log(subSystem, level, t.toString());
            StackTraceElement[] stackTrace = t.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                logObject(subSystem, level, stackTraceElement);
            }
        }
    }

    /**
     * Log an int value.
     */
    public static void logInt(DiagnosticLevel subSystem, int level, int i) {
        log(subSystem, level, String.valueOf(i));
    }

    /**
     * Log a long value.
     */
    public static void logLong(DiagnosticLevel subSystem, int level, long l) {
        log(subSystem, level, String.valueOf(l));
    }

    /**
     * Log a message plus the stack frames below the first frame outside java.lang and this package.
     */
    public static synchronized void logWithStack(DiagnosticLevel subSystem, int level, String s) {
        if (ProbeLogger.isEnabled(subSystem, level)) {
            log(subSystem, level, s);
            appendCallerStack(subSystem, level);
        }
    }

    /**
     * The first frame outside java.lang and this package only switches the flag, so that frame
     * itself is not logged. Only the frames below it are.
     */
    private static void appendCallerStack(DiagnosticLevel subSystem, int level) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        boolean across = false;
        for (StackTraceElement stackTraceElement : stackTrace) {
            if (across) {
                logObject(subSystem, level, stackTraceElement);
            } else {
                String className = stackTraceElement.getClassName();
                // The startsWith check also skips java.lang subpackages such as java.lang.reflect.
                across = !className.startsWith("java.lang") && !className.startsWith(packageName);
            }
        }
    }

    /**
     * Log a message plus the current stack trace, starting at the first frame outside java.lang and this package.
     */
    public static synchronized void logWithTrace(DiagnosticLevel subSystem, int level, String s) {
        StringBuilder sb = new StringBuilder(s);
        appendStackTrace(sb);
        // Unlike logWithStack, the message and trace go out as one log entry.
        logObject(subSystem, level, sb);
    }

    private static void appendStackTrace(StringBuilder sb) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        boolean across = false;
        for (StackTraceElement stackTraceElement : stackTrace) {
            // The flag is tested again right after being set, so the first frame outside java.lang
            // and this package is included.
            if (!across) {
                String className = stackTraceElement.getClassName();
                across = !className.startsWith("java.lang") && !className.startsWith(packageName);
            }
            if (across) {
                sb.append("\n").append(stackTraceElement);
            }
        }
    }

    /**
     * Logs every frame, including getStackTrace and this method, at COMMON level 0.
     */
    static void logStackTrace() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            infoObject(stackTraceElement);
        }
    }

    /**
     * Log a message for the common subsystem at level 0.
     */
    public static void info(String s) {
        log(DiagnosticLevel.COMMON, 0, s);
    }

    /**
     * Log an object for the common subsystem at level 0.
     */
    public static void infoObject(Object o) {
        logObject(DiagnosticLevel.COMMON, 0, o);
    }

    /**
     * Print a stack trace for a throwable.
     */
    public static void infoThrowable(Throwable t) {
        logThrowable(DiagnosticLevel.COMMON, 0, t);
    }

    /**
     * Log an int value for the common subsystem at level 0.
     */
    public static void infoInt(int i) {
        logInt(DiagnosticLevel.COMMON, 0, i);
    }

    /**
     * Log a long value for the common subsystem at level 0.
     */
    public static void infoLong(long l) {
        logLong(DiagnosticLevel.COMMON, 0, l);
    }

    /**
     * Log a warning for the common subsystem at level 0.
     * The caller part of the stack trace is logged as well.
     */
    public static void warn(String s) {
        logWithStack(DiagnosticLevel.COMMON, 0, s);
    }

    /**
     * Log an error message for the common subsystem at level 0.
     * The current stack trace is appended to the message.
     */
    public static void error(String s) {
        logWithTrace(DiagnosticLevel.COMMON, 0, s);
    }

}
