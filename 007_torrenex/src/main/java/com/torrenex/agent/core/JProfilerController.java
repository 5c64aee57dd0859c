package com.torrenex.agent.core;

import com.torrenex.agent.probe.ControlSource;
import com.torrenex.agent.probe.MeasurementUnit;
import com.torrenex.agent.probe.ProbeFlags;
import com.torrenex.agent.probe.ProbeOptions;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.appserver.ConcurrencyTracer;
import com.torrenex.agent.telemetry.model.ProbeRecord;
import com.torrenex.agent.trigger.TriggerManager;
import com.torrenex.agent.util.FileSupport;
import com.torrenex.agent.util.SessionFiles;

import java.io.File;
import java.util.List;

/**
 * Public control facade for the profiling agent.
 * <p>
 * Provides a static API to control profiling, instrumentation, snapshots, monitors and tracking at runtime.
 * Most calls load the agent first and print a message to stderr if the native library is missing.
 */
public class JProfilerController
{
    /**
     * Whether controller calls are disabled (set via system property).
     */
    private static boolean controllerDisabled = Boolean.getBoolean("jprofiler.disableController");
    /**
     * The initial value comes from Boolean.getBoolean, which is true only when the system property
     * jprofiler.disableController is "true" in any case; an absent or other value gives false.
     */
    public static boolean isControllerDisabled()
    {
        return controllerDisabled;
    }
    /**
     * Overrides the value read from the system property when the class was initialized.
     */
    public static void setControllerDisabled(boolean controllerDisabled)
    {
        JProfilerController.controllerDisabled = controllerDisabled;
    }

    /**
     * Message logged when the native agent library is not found.
     */
    private static final String nativeMissingMessage = "JProfiler> Native library not found. Ignoring controller call.";

    // --- Native method declarations ---

    /**
     * Enables or disables profiling at the native level.
     *
     * @param enabled {@code true} to enable profiling, {@code false} to disable
     */
    private static native void e(boolean enabled);
    private static native void o();
    private static native void f(boolean enabled);
    private static native void p();

    /** The snapshot file that the shutdown hook registered by {@link #setOfflineFile(File)} saves to. */
    private static File offlineFile = null;

    /**
     * Runs an offline command with the specified execution options.
     *
     * @param primary    whether to execute the primary command
     * @param extra      whether to execute extra commands
     * @param secondary  whether to execute secondary commands
     * @param tertiary   whether to execute tertiary commands
     */
    private static native void b(boolean primary, boolean extra, boolean secondary, boolean tertiary);
    private static native void q();
    private static native void b(byte[] fileNameBytes, Object session);
    private static native void r();
    private static native void s();
    private static native void t();
    private static native void u();
    private static native void b(int id, boolean flag, boolean deferred);
    private static native void v();
    private static native void w();
    private static native void x();
    private static native void b(int nodeSizeKb, int timeLimitMin);
    private static native void y();

    // --- Profiling lifecycle control ---

    /**
     * Applies the given probe flags, then enables or disables profiling.
     *
     * @param enabled whether to enable or disable profiling
     * @param config  the probe flags to apply
     */
    public synchronized static void enableProfilingFor(boolean enabled, ProbeFlags config)
    {
        // The flags go to ConcurrencyTracer before profiling is switched, so the new configuration
        // is already in place when enableProfiling runs.
        ConcurrencyTracer.applyConfig(config);
        enableProfiling(enabled);
    }

    /**
     * Enables or disables profiling.
     *
     * @param enabled {@code true} to enable profiling, {@code false} to disable
     */
    public synchronized static void enableProfiling(boolean enabled)
    {
        try
        {
            // Every native call in this class comes after preload. A missing
            // library or missing agent classes raise UnsatisfiedLinkError or NoClassDefFoundError,
            // which is caught below, printed to stderr and not rethrown, so the caller sees a
            // no-op.
            AgentControl.preload();
            if (enabled)
            {
                // ProbeControl state is reset only when enabling, and before the native switch;
                // disabling leaves it untouched.
                ProbeControl.reset();
            }
            e(enabled);
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    /**
     * Applies the given probe IDs, then enables or disables profiling.
     *
     * @param enabled   whether to enable or disable
     * @param probeIds  list of probe IDs
     */
    public synchronized static void enableProfilingForIds(boolean enabled, List<Integer> probeIds)
    {
        // The probe IDs are applied before the profiling state changes, as in enableProfilingFor.
        ConcurrencyTracer.applyProbes(probeIds);
        enableProfiling(enabled);
    }

    /**
     * Stops profiling.
     */
    public synchronized static void stopProfiling()
    {
        try
        {
            AgentControl.preload();
            o();
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    /**
     * Applies the given probe flags, then enables or disables instrumentation.
     *
     * @param enabled whether to enable or disable instrumentation
     * @param config  the probe flags to apply
     */
    public synchronized static void setInstrumentationFor(boolean enabled, ProbeFlags config)
    {
        ConcurrencyTracer.applyConfig(config);
        setInstrumentation(enabled);
    }

    /**
     * Enables or disables instrumentation.
     *
     * @param enabled {@code true} to enable instrumentation, {@code false} to disable
     */
    public synchronized static void setInstrumentation(boolean enabled)
    {
        try
        {
            AgentControl.preload();
            f(enabled);
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    /**
     * Resumes profiling.
     */
    public synchronized static void resumeProfiling()
    {
        try
        {
            AgentControl.preload();
            p();
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    // --- Messaging ---

    /**
     * Sends a message to the agent.
     *
     * @param message the message text
     */
    public synchronized static void printMessage(String message)
    {
        // With no marker and a solid outline no prefix is built, so the text is sent unchanged; a
        // null message is sent as an empty string.
        printTaggedMessage(message, null, false);
    }

    /**
     * Sends a tagged message to the agent.
     *
     * @param message      the message text
     * @param colorMarker  a color marker, interpreted as an RGB color, or {@code null}
     * @param outlineStyle {@code true} for a dashed outline, {@code false} for a solid outline
     */
    public synchronized static void printTaggedMessage(String message, Integer colorMarker, boolean outlineStyle)
    {
        StringBuilder sb = new StringBuilder();
        // A prefix is added if there is a color or the outline is dashed; a solid outline without
        // color adds nothing. Example: colorMarker 0x12ff0000 with outlineStyle true gives
        // "{#ff0000,dashed,}text", and null with true gives "{#none,dashed,}text".
        if (colorMarker != null || outlineStyle)
        {
            // prefix of the form {#color,style,}
            sb.append("{#");
            if (colorMarker != null)
                sb.append(Integer.toHexString(colorMarker & 0xffffff));
            else
                sb.append("none");
            sb.append(',');
            sb.append(outlineStyle ? "dashed" : "solid");
            sb.append(",}");
        }
        // With a null message only the prefix is sent, or an empty string if there is no prefix.
        if (message != null)
            sb.append(message);
        try
        {
            AgentControl.preload();
            AgentControl.a(sb.toString());
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    // --- Event management ---

    /**
     * Flushes the event buffers.
     */
    public synchronized static void flushEvents()
    {
        try
        {
            AgentControl.preload();
            q();
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    // --- Offline command ---

    /**
     * Runs an offline command with the given execution options in a separate thread and waits for it.
     *
     * @param options the offline command configuration
     */
    public synchronized static void runOfflineCommand(final ProbeOptions options)
    {
        try
        {
            AgentControl.preload();

            // The caller holds the class lock and waits in join, so the command finishes before
            // this method returns and before any other synchronized controller call can run.
            Thread offlineThread = new Thread("_jprofiler_offline_comm")
            {
                public void run()
                {
                    // options is read only inside the worker. A null options throws
                    // NullPointerException in that thread, not in the caller, and join then
                    // returns normally.
                    JProfilerController.b(options.isPrimary(), options.isExtra(), options.isSecondary(), options.isTertiary());
                }
            };
            offlineThread.start();
            boolean interrupted = false;
            while (offlineThread.isAlive())
            {
                try
                {
                    offlineThread.join();
                }
                catch (InterruptedException ie)
                {
                    interrupted = true;
                }
            }
            if (interrupted)
                throw new InterruptedException();
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
        catch (InterruptedException ex)
        {
            // The worker has finished by now; the caller's interrupt status is restored.
            Thread.currentThread().interrupt();
            ex.printStackTrace();
        }
    }

    // --- Snapshot management ---

    /**
     * Saves a snapshot to the specified file from a separate thread.
     *
     * @param file the target file
     */
    public synchronized static void saveSnapshot(File file)
    {
        saveSnapshotWith(file, false);
    }

    /**
     * Saves a snapshot to the specified file.
     *
     * @param file                  the target file, or {@code null} to do nothing
     * @param saveToSpecifiedFile   {@code true} to save in the calling thread,
     *                              {@code false} to save in a separate thread and wait for it
     */
    public synchronized static void saveSnapshotWith(final File file, final boolean saveToSpecifiedFile)
    {
        // A null file returns silently, with no save and no missing-library message.
        if (file == null)
            return;

        try
        {
            AgentControl.preload();

            if (saveToSpecifiedFile)
            {
                // SessionFiles.complete runs only after the native save returns, in the same
                // thread.
                b(FileSupport.encodePath(file, true), ProbeControl.getSession());
                SessionFiles.complete(file);
            }
            else
            {
                // Same sequence as above, on a separate thread; join keeps the call synchronous
                // for the caller.
                Thread offlineThread = new Thread("_jprofiler_offline_comm")
                {
                    public void run()
                    {
                        JProfilerController.b(FileSupport.encodePath(file, true), ProbeControl.getSession());
                        SessionFiles.complete(file);
                    }
                };
                offlineThread.start();
                offlineThread.join();
            }
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            ex.printStackTrace();
        }
    }

    // --- Probe setting management

    /**
     * Configures tracing for a specific probe.
     *
     * @param probeIndex  the probe ID
     * @param enable      whether to enable tracing for this probe
     * @param b1          additional flag passed to the native layer
     */
    public static void setTracing(int probeIndex, boolean enable, boolean b1)
    {
        // Unlike the profiling calls above, this method and the monitor calls below are not
        // synchronized, so they can interleave with them.
        try
        {
            AgentControl.preload();
            b(probeIndex, enable, b1);
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    // --- Monitor control ---

    /** Starts the monitors. */
    public static void startMonitor()
    {
        try
        {
            AgentControl.preload();
            v();
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    /** Stops the monitors. */
    public static void stopMonitor()
    {
        try
        {
            AgentControl.preload();
            w();
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    /** Resets the monitors. */
    public static void resetMonitor()
    {
        try
        {
            AgentControl.preload();
            x();
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    /** Dumps the monitors. */
    public static void dumpMonitor()
    {
        try
        {
            AgentControl.preload();
            r();
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    /** Clears the monitors. */
    public static void clearMonitor()
    {
        try
        {
            AgentControl.preload();
            s();
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    /**
     * Sets the buffer size that is used for collecting monitor data.
     *
     * @param nodeCapacity  first buffer limit
     * @param probeLimit    second buffer limit
     */
    public static void setBufferSize(int nodeCapacity, int probeLimit)
    {
        try
        {
            AgentControl.preload();
            // Both limits are passed on as given, with no range check here.
            b(nodeCapacity, probeLimit);
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    /** Sets the buffer size to the default limits 100 and 100000. */
    public static void useDefaultBufferSize()
    {
        setBufferSize(100, 100000);
    }

    /**
     * Flushes the monitors.
     */
    public static void flushMonitor()
    {
        try
        {
            AgentControl.preload();
            y();
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    /**
     * Locks the monitors.
     */
    public static void lockMonitor()
    {
        try
        {
            AgentControl.preload();
            t();
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    /** Unlocks the monitors. */
    public static void unlockMonitor()
    {
        try
        {
            AgentControl.preload();
            u();
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    // --- Offline file mode ---

    /**
     * Sets the file to which a snapshot is saved when the JVM shuts down. The shutdown hook is
     * registered on the first call. Passing {@code null} has no effect.
     *
     * @param file the snapshot file, or {@code null}
     */
    public static void setOfflineFile(File file)
    {
        // A null file leaves any earlier file and the registered hook unchanged.
        if (file == null)
            return;
        // The hook is registered only for the first non-null file; later calls just replace
        // offlineFile. The hook reads the field at JVM shutdown, so the last file set is the one
        // saved.
        if (offlineFile == null)
        {
            offlineFile = file;
            Runtime.getRuntime().addShutdownHook(new Thread("_jprofiler_offline_comm")
            {
                public void run()
                {
                    // Saves in the hook's own thread instead of starting another one.
                    // saveSnapshotWith is synchronized, so the hook waits if another thread holds
                    // the class lock at shutdown.
                    saveSnapshotWith(offlineFile, true);
                }
            });
        }
        else
        {
            // No second hook is added; the existing one picks up this file.
            offlineFile = file;
        }
    }

    // --- Filter management ---

    /**
     * Enables class tracking for a specific class.
     *
     * @param className              the class name
     * @param enableInstrumentation  second flag passed on to {@link #setClassTracking}
     */
    public static void trackClass(String className, boolean enableInstrumentation)
    {
        setClassTracking(className, true, enableInstrumentation);
    }

    /**
     * Disables class tracking for a specific class.
     *
     * @param className the class name
     */
    public static void untrackClass(String className)
    {
        // Untracking always passes false as the second flag.
        setClassTracking(className, false, false);
    }

    /**
     * Enables tracking of invocations of the specified group.
     *
     * @param groupId             the method group identifier
     * @param matchRules           the string array of match rules
     * @param probeClass          the probe classification (ControlSource)
     * @param measurementMode    the measurement mode (MeasurementUnit)
     */
    public static void trackInvocations(String groupId, String[] matchRules, ControlSource probeClass, MeasurementUnit measurementMode)
    {
        trackWith(groupId, matchRules, probeClass, measurementMode, true);
    }

    /**
     * Disables tracking of invocations of the specified group.
     *
     * @param groupId             the method group identifier
     * @param matchRules           the string array of match rules
     * @param probeClass          the probe classification (ControlSource)
     * @param measurementMode    the measurement mode (MeasurementUnit)
     */
    public static void untrackInvocations(String groupId, String[] matchRules, ControlSource probeClass, MeasurementUnit measurementMode)
    {
        trackWith(groupId, matchRules, probeClass, measurementMode, false);
    }

    /**
     * Internal tracking method that enables or disables the specified group.
     *
     * @param groupId             the method group identifier
     * @param matchRules           the string array of match rules
     * @param probeClass          the probe classification (ControlSource)
     * @param measurementMode    the measurement mode (MeasurementUnit)
     * @param enable              whether to enable tracking
     */
    private static synchronized void trackWith(String groupId, String[] matchRules, ControlSource probeClass, MeasurementUnit measurementMode, boolean enable)
    {
        try
        {
            AgentControl.preload();
            // The ProbeRecord is built from the same arguments whether enabling or disabling. An
            // IllegalArgumentException here is reported on stderr as "not available" and not
            // rethrown.
            AgentControl.addProbeListener(groupId, new ProbeRecord(matchRules, probeClass, measurementMode), enable, true);
        }
        catch (IllegalArgumentException ex)
        {
            System.err.println("JProfiler> Tracking " + measurementMode + " of " + probeClass + " for " + groupId + " is not available");
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    /**
     * Sets class tracking for a specific class.
     *
     * @param classIdentifier       the class name
     * @param enableProbes          whether to enable tracking
     * @param enableInstrumentation second flag passed to the agent
     */
    public static synchronized void setClassTracking(String classIdentifier, boolean enableProbes, boolean enableInstrumentation)
    {
        try
        {
            AgentControl.preload();
            AgentControl.applyProbe(classIdentifier, enableProbes, enableInstrumentation, true);
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError e)
        {
            System.err.println(nativeMissingMessage);
        }
    }

    // --- Probe grouping ---

    /**
     * Sets logging for the corresponding probes.
     *
     * @param logEnabled    whether to enable logging for the corresponding probes
     * @param probeSelector selects the probes
     */
    public static void setProbeLogging(boolean logEnabled, String probeSelector)
    {
        // Neither this method nor setProbeEnabled loads the agent or calls native code, so no
        // missing-library message can appear.
        TriggerManager.setTriggerEnabled(logEnabled, probeSelector);
    }

    /**
     * Sets whether probes are enabled globally.
     *
     * @param enabled {@code true} to enable probes globally, {@code false} to disable
     */
    public static void setProbeEnabled(boolean enabled)
    {
        TriggerManager.enabled = enabled;
    }

    /** Not instantiable. */
    private JProfilerController()
    {
    }
}
