package com.torrenex.agent.base;

import com.torrenex.agent.base.probe.Aggregation;
import com.torrenex.agent.base.probe.ControlObjectType;
import com.torrenex.agent.base.probe.ProbeOptions;
import com.torrenex.agent.base.probe.ProbeVerbosity;
import com.torrenex.agent.base.complexity.ComplexityRegistry;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.executor.ExecutorTracking;
import com.torrenex.agent.base.descriptors.FlagCodes;
import com.torrenex.agent.base.session.SessionLoader;
import com.torrenex.agent.base.trigger.TriggerManager;
import com.torrenex.agent.base.settings2.FileUtils;
import com.torrenex.agent.base.util.JavaVersion;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Objects;

import javax.annotation.CheckReturnValue;

/**
 * Native method controller
 */
public class AgentController {
    /**
     * Every public control method checks isConfigured and catches UnsatisfiedLinkError and
     * NoClassDefFoundError. A missing native library or missing settings therefore only prints a
     * message to stderr, the call does nothing, and callers never see these errors.
     */
    private static final String LIBRARY_MISSING_MSG = "JProfiler> Native library not found. Ignoring controller call.";
    private static final String SETTINGS_MISSING_MSG = "JProfiler> Profiling settings must be configured by adding config=<path to config>,id=<session id> to the -agentpath VM parameter. Ignoring controller call.";

    private static native void startCPURecording0(boolean reset, boolean includeSubRecordings, long threadId);

    private static native void stopCPURecording0();

    private static native void startAllocRecording0(boolean includeLocation);

    private static native void stopAllocRecording0();

    private static native void triggerHeapDump0(boolean memoryEnabled, boolean cliOnly, boolean includeUntriggered, boolean retained, boolean includeRetainedComponents, boolean fetchDetails, boolean includeStackTraces, boolean includeReferenceDetails);

    private static native void triggerThreadDump0(boolean keepState, String description);

    private static native void triggerAllObjectsDump0(String description);

    private static native void triggerMonitorDump0(boolean monitorsOnly);

    private static native void saveSnapshot0(byte[] snapshotPath, Object calibratedCounters);

    private static native void startThreadProfiling0();

    private static native void stopThreadProfiling0();

    private static native void startVMTelemetryRecording0();

    private static native void stopVMTelemetryRecording0();

    private static native void startCallTracer0(int mode, boolean includeException, boolean dynamic);

    private static native void stopCallTracer0();

    private static native void startMonitorRecording0(int samplingResolution, int ringBufferCapacity);

    private static native void stopMonitorRecording0();

    private static native void markHeap0();

    private static native void triggerMBeanSnapshot0(String configPath, boolean createMBeanServer, String[] nameFilter);

    /**
     * Read and written without a lock. volatile makes the latest file visible to saveOnShutdown on
     * whichever thread runs it.
     */
    private static volatile File shutdownSnapshot = null;

    /**
     * Initialized from the jprofiler.disableController system property in the static initializer;
     * the setter overrides it.
     */
    private static boolean controllerDisabled;

    public static boolean isControllerDisabled() {
        return controllerDisabled;
    }

    public static void setControllerDisabled(boolean controllerDisabled) {
        AgentController.controllerDisabled = controllerDisabled;
    }

    /**
     * Start CPU recording.
     *
     * @param clearData
     *     If true, probe data are reset before the recording is started.
     */
    public static synchronized void startCPURecording(boolean clearData) {
        // Delegates without a thread id, so the native side receives 0 as threadId.
        startCPURecording(clearData, false);
    }

    /**
     * Start CPU recording.
     *
     * @param clearData
     *     If true, probe data are reset before the recording is started.
     * @param inclThreadID
     *     If true, the id of the current thread is passed to the native call.
     */
    public static synchronized void startCPURecording(boolean clearData, boolean inclThreadID) {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            // Probe data are cleared before the native recording starts, and only once
            // configuration has been confirmed.
            if (clearData){
                ProbeRegistry.resetAll();
            }
            // The thread context is looked up only when inclThreadID is true; otherwise 0 is
            // passed. clearData also feeds the reset flag, and inclThreadID also feeds
            // includeSubRecordings.
            startCPURecording0(clearData, inclThreadID, inclThreadID ? ThreadContext.currentContext().threadId : 0);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    public static synchronized void startCPURecording(boolean clearData, ProbeVerbosity probeVerbosity) {
        // The verbosity is applied even if the agent is unconfigured, because the configuration
        // check happens only inside the delegated call.
        ExecutorTracking.applyTrackingConfig(probeVerbosity);
        startCPURecording(clearData);
    }

    /**
     * Stop CPU recording.
     */
    public static synchronized void stopCPURecording() {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            stopCPURecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Start recording memory allocations after applying the probe verbosity.
     */
    public static synchronized void startAllocRecording(boolean recordStackTrace, ProbeVerbosity probeVerbosity) {
        // As with CPU recording, filters are applied before the configuration check.
        ExecutorTracking.applyTrackingConfig(probeVerbosity);
        startAllocRecording(recordStackTrace);
    }

    /**
     * Start recording memory allocations.
     */
    public static synchronized void startAllocRecording(boolean recordStackTrace) {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            startAllocRecording0(recordStackTrace);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Stop recording memory allocations.
     */
    public static synchronized void stopAllocRecording() {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            stopAllocRecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Add a bookmark.
     *
     * @param bookmarkName
     *     The name of the bookmark, null is treated as an empty name.
     */
    public static synchronized void addBookmark(String bookmarkName) {
        addStyledBookmark(bookmarkName, null, false);
    }

    /**
     * Add a bookmark with a custom line style.
     *
     * @param bookmarkName
     *     The name of the bookmark, null is treated as an empty name.
     * @param rgbColor
     *     Line color as RGB (0xRRGGBB) or null for no color
     * @param dashed
     *     Specifies whether the line is dashed
     */
    public static synchronized void addStyledBookmark(String bookmarkName, Integer rgbColor, boolean dashed) {
        // Null becomes an empty string, so the prefix below and the agent always receive a string.
        if (bookmarkName == null)
            bookmarkName = "";
        // The style is encoded as a name prefix of the form {#<hex>|none,dashed|solid,}name. For
        // example, 0xFF0000 with dashed and the name "Start" gives "{#ff0000,dashed,}Start". With
        // no color and no dash, the name is passed unchanged.
        if (rgbColor != null || dashed) {
            StringBuilder sb = new StringBuilder();
            sb.append("{#");
            if (rgbColor != null) {
                // The mask keeps the low 24 bits, so an alpha byte or a negative value adds no
                // digits. toHexString does not pad: 0x0000FF gives "ff", not "0000ff".
                sb.append(Integer.toHexString(rgbColor.intValue() & 0xffffff));
            } else {
                sb.append("none");
            }
            sb.append(',');
            sb.append(dashed ? "dashed" : "solid");
            sb.append(",}");
            sb.append(bookmarkName);
            bookmarkName = sb.toString();
        }
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            Agent.addBookmark(bookmarkName);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    public static synchronized void triggerMonitorDump() {
        // The no-argument form passes true.
        triggerMonitorDump(true);
    }

    public static synchronized void triggerMonitorDump(boolean inclSleepSamples) {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            triggerMonitorDump0(inclSleepSamples);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Trigger a thread dump.
     */
    public static synchronized void triggerThreadDump(boolean includeMonitors, String description) {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            triggerThreadDump0(includeMonitors, description);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    public static synchronized void triggerMBeanSnapshot(String snapshotName, String nameFilter) {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            // The platform MBean server is requested unless the
            // jprofiler.mBeanCreatePlatformServer property is set to anything other than "true".
            // When the property is unset, the default is true.
            boolean mBeanServer = Objects.equals(System.getProperty("jprofiler.mBeanCreatePlatformServer", "true"), "true");
            // A null, empty or blank filter becomes a null array, meaning no name filter.
            // Otherwise the untrimmed filter is the single entry.
            String[] names = (nameFilter != null && !nameFilter.trim().isEmpty()) ? new String[] { nameFilter } : null;
            triggerMBeanSnapshot0(snapshotName, mBeanServer, names);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Trigger an all-objects dump on a separate thread.
     */
    public static synchronized void triggerAllObjectsDump(String description) {
        // Defaults to asynchronous: the dump runs on the helper thread, which runControl joins.
        triggerAllObjectsDump(false, description);
    }

    /**
     * Trigger an all-objects dump.
     *
     * @param synchronous
     *     If true, the dump is triggered on the calling thread, otherwise on a separate thread that is joined.
     */
    public static synchronized void triggerAllObjectsDump(boolean synchronous, final String description) {
        // runControl performs the configuration check and link-error handling, so the lambda has
        // none of its own.
        runControl(synchronous, () -> triggerAllObjectsDump0(description));
    }

    public static synchronized void triggerHeapDump(final ProbeOptions options) {
        triggerHeapDump(options, false);
    }

    public static synchronized void triggerHeapDump(ProbeOptions options, boolean synchronous) {
        runControl(synchronous, () -> AgentController.doHeapDump(options));
    }

    /**
     * The eight ProbeOptions flags are passed positionally. Reordering them changes which native
     * parameter each one feeds.
     */
    private static void doHeapDump(ProbeOptions options) {
        try {
            triggerHeapDump0(
                options.isRecordArgs(), options.isEnabled(), options.isVerbose(), options.isAsync(),
                options.isIncludeSql(), options.isSampleAll(), options.isRecordStackTrace(), options.isRecordReturn()
            );
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Mark the current heap state.
     */
    public static synchronized void markHeap() {
        // Always runs on the helper thread, but the caller still waits because runControl joins
        // it.
        runControl(false, AgentController::markHeap0);
    }

    /**
     * Save a snapshot to a specified file.
     */
    public static synchronized void saveSnapshot(File file) {
        saveSnapshot(file, false);
    }

    /**
     * Save a snapshot to a specified file. Falls back to a temporary file if the given file cannot be used.
     */
    public static synchronized File saveSnapshot(File file, boolean synchronous) {
        // Null returns null at once, without the configuration check or any message.
        if (file == null) {
            return null;
        }
        // A one-element array lets the lambda hand back the possibly redirected file. It stays
        // null if runControl returns early because the agent is not configured.
        File[] result = new File[1];
        runControl(synchronous, () -> result[0] = AgentController.finishSnapshot(file));
        // Thread.join makes the helper thread's write visible here. If the join is interrupted,
        // null can be returned while the save continues.
        return result[0];
    }

    private static File finishSnapshot(File file) {
        if (file != null) {
            try {
                // Making the path absolute gives a relative name like "a.jps" the working
                // directory as its parent. A root path still has no parent and is redirected.
                file = file.getAbsoluteFile();
                // Checks run in this order: directory, missing parent, not writable. The first
                // match replaces the target with a new temporary .jps file.
                if (file.isDirectory()) {
                    file = redirectToTempFile(file, "is a directory");
                } else if (file.getParentFile() == null || !file.getParentFile().isDirectory()) {
                    file = redirectToTempFile(file, "has no existing parent directory");
                } else if (!canWrite(file)) {
                    file = redirectToTempFile(file, "cannot be written");
                }
                // The path is handed over as bytes, together with the current probe state.
                saveSnapshot0(JavaVersion.readBytes(file, true), ProbeRegistry.getProbes());
            } catch (Throwable t) {
                System.err.println("JProfiler> Could not save snapshot");
                t.printStackTrace();
            }
            // Called for every file reaching this point, including redirected temporary files and
            // failed saves.
            FileUtils.scheduleDelete(file);
        }
        return file;
    }

    private static boolean canWrite(File file) {
        try {
            // Opening in "rw" mode creates a missing file. Any exception, including
            // SecurityException, counts as not writable.
            new RandomAccessFile(file, "rw").close();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Throws IOException if no temporary file can be created; finishSnapshot reports that as a
     * failed save.
     */
    public static File redirectToTempFile(File file, String msg) throws IOException {
        System.err.println("JProfiler> " + file.getAbsolutePath() + ' ' + msg + ". Using temporary file.");
        return File.createTempFile("snap", ".jps", NativeLibraries.getTempDir());
    }

    /**
     * Runs the action only when configured. The asynchronous mode still blocks until the helper
     * thread ends, so both modes return after the action finishes and differ only in which thread
     * executes it.
     */
    private static synchronized void runControl(boolean synchronous, final Runnable runnable) {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            if (synchronous) {
                runnable.run();
            } else {
                Thread t = new Thread("_jprofiler_offline_comm") {
                    @Override
                    public void run() {
                        // Link errors thrown on the helper thread do not propagate through join,
                        // so they are caught here.
                        try {
                            runnable.run();
                        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
                            System.err.println(LIBRARY_MISSING_MSG);
                        }
                    }
                };
                t.start();
                // An interruption while waiting prints the stack trace and restores the interrupt
                // status; the helper thread keeps running.
                t.join();
            }
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Start the call tracer.
     */
    public static void startCallTracer(int mode, boolean includeExceptionHandlers, boolean dynamic) {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            startCallTracer0(mode, includeExceptionHandlers, dynamic);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Stop the call tracer.
     */
    public static void stopCallTracer() {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            stopCallTracer0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Enable or disable complexity instrumentation.
     */
    public static void setInstrumentation(boolean instrumentationEnabled) {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            ComplexityRegistry.setEnabled(instrumentationEnabled);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Start thread profiling.
     */
    public static void startThreadProfiling() {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            startThreadProfiling0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Stop thread profiling.
     */
    public static void stopThreadProfiling() {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            stopThreadProfiling0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Start monitor recording.
     */
    public static void startMonitorRecording(int interval, int maxEvents) {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            startMonitorRecording0(interval, maxEvents);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Start monitor recording with default parameters.
     */
    public static void startMonitorRecording() {
        // Defaults are 100 for samplingResolution and 100000 for ringBufferCapacity.
        AgentController.startMonitorRecording(100, 100000);
    }

    /**
     * Stop monitor recording.
     */
    public static void stopMonitorRecording() {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            stopMonitorRecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Start recording VM telemetries.
     */
    public static void startVMTelemetry() {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            startVMTelemetryRecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Stop recording VM telemetries.
     */
    public static void stopVMTelemetry() {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            stopVMTelemetryRecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Set a snapshot file that will be saved at shutdown.
     *
     * @param file
     *     A file denoting the snapshot to be saved, null is ignored
     */
    public static void setShutdownSnapshot(File file) {
        // Null is ignored, so a previously set shutdown snapshot is kept.
        if (file == null) {
            return;
        }
        // Only the first non-null file registers shutdown actions with the agent; later calls just
        // replace the target.
        if (shutdownSnapshot == null) {
            shutdownSnapshot = file;
            Agent.setHasShutdownActions(true);
        } else {
            shutdownSnapshot = file;
        }
    }

    static void saveOnShutdown() {
        // Reading the field once keeps the null check and the save on the same file. The save is
        // synchronous, so it finishes before this returns.
        File file = shutdownSnapshot;
        if (file != null) {
            saveSnapshot(file, true);
        }
    }

    /**
     * Start tracking all instances of a class.
     *
     * @param className
     *     Name of the class to be tracked
     * @param trackReferences
     *     Specifies whether references are tracked
     * @param trackFields
     *     Flags for the fields to be tracked
     */
    public static void startTracking(String className, boolean trackReferences, boolean... trackFields) {
        // With no field flags, varargs passes an empty array, not null.
        startTrackingClass(className, true, trackReferences, trackFields);
    }

    /**
     * Stop tracking all instances of a class.
     *
     * @param className
     *     Name of the class to be tracked
     */
    public static void stopTracking(String className) {
        // Stopping passes false for references and null for field flags.
        startTrackingClass(className, false, false, null);
    }

    /**
     * Start tracking specified methods of a class.
     */
    public static void startTracking(String className, String[] methodNames, ControlObjectType controlObjectType, Aggregation aggregation) {
        trackTarget(className, methodNames, controlObjectType, aggregation, true);
    }

    /**
     * Stop tracking specified methods of a class.
     */
    public static void stopTracking(String className, String[] methodNames, ControlObjectType controlObjectType, Aggregation aggregation) {
        trackTarget(className, methodNames, controlObjectType, aggregation, false);
    }

    /**
     * An IllegalArgumentException from building FlagCodes or instrumenting is reported as an
     * unavailable combination instead of propagating.
     */
    private static synchronized void trackTarget(String className, String[] methodNames, ControlObjectType controlObjectType, Aggregation aggregation, boolean enabled) {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            FlagCodes desc = new FlagCodes(methodNames, controlObjectType, aggregation);
            Agent.instrumentProbe(className, desc, enabled, true);
        } catch (IllegalArgumentException e) {
            System.err.println("JProfiler> Tracking " + aggregation + " of " + controlObjectType + " for " + className + " is not available");
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Start or stop tracking all instances of a class.
     *
     * @param className
     *     Name of the class to be tracked
     * @param trackClass
     *     true to start tracking, false to stop tracking
     * @param trackReferences
     *     Specifies whether references are tracked
     * @param trackFields
     *     Flags for the fields to be tracked
     */
    public static synchronized void startTrackingClass(String className, boolean trackClass, boolean trackReferences, boolean[] trackFields) {
        try {
            if (!AgentController.isConfigured()) {
                return;
            }
            // The name is converted to internal form here; trackTarget passes className
            // unconverted.
            String internalName = ClassNames.toInternalName(className);
            Agent.instrumentProbes(internalName, trackClass, trackReferences, trackFields, true);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Every caller must return early on false.
     */
    @CheckReturnValue
    private static boolean isConfigured() {
        Agent.doNothing();
        // The settings message is printed on every call while unconfigured, so each ignored call
        // is reported.
        if (!SessionLoader.configured) {
            System.err.println(SETTINGS_MISSING_MSG);
            return false;
        }
        return true;
    }

    /**
     * Enable or disable a trigger group.
     *
     * @param enabled
     *     true to enable, false to disable
     * @param triggerGroup
     *     The name of the trigger group
     */
    public static void startNativeRecording(boolean enabled, String triggerGroup) {
        try {
            // No isConfigured check, so trigger groups can be toggled without settings and no
            // settings message is printed.
            TriggerManager.setTriggerGroupEnabled(enabled, triggerGroup);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
    }

    /**
     * Enable or disable default recording.
     *
     * @param enabled
     *     New state of default recording
     */
    public static void setDefaultRecording(boolean enabled) {
        // A plain field write, without the link-error handling.
        TriggerManager.enabled = enabled;
    }

    static {
        try {
            // Native methods are bound when the class initializes. A failure only prints a
            // message; later native calls then throw UnsatisfiedLinkError, which each method
            // catches.
            NativeAgentMethods.register(AgentController.class, 21);
        } catch (Throwable e) {
            System.err.println(LIBRARY_MISSING_MSG);
        }
        controllerDisabled = Boolean.getBoolean("jprofiler.disableController");
    }

    private AgentController() {
        // prevent instantiation
    }
}
