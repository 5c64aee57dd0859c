package com.torrenex.agent.base;

import com.torrenex.agent.base.config.MethodIdResolver;
import com.torrenex.agent.base.session.SessionLoader;
import com.torrenex.agent.base.probe.PendingProbeSettings;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.ProbeRegistry2;
import com.torrenex.agent.base.fileio.ClassLoaderProbe;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.descriptors.FlagCodes;
import com.torrenex.agent.base.cpu.CpuProfiling;
import com.torrenex.agent.base.gc.GcTimeRecorder;
import com.torrenex.agent.base.sampling.Sampler;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.base.trigger.TriggerManager;
import com.torrenex.agent.base.settings2.HeapDumpAction;
import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.base.util.PerfAccess;
import com.torrenex.agent.base.util.BufferSupport;
import com.torrenex.agent.base.util.log.Printer;
import com.torrenex.agent.base.util.log.StderrLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Central class of the agent that holds its native entry points.
 */
public class Agent {

    /**
     * The agent buffer size in bytes.
     */
    public static final int BUFFER_SIZE = 576 * 1024;

    /** The name of the sampler thread. */
    private static final String SAMPLER_THREAD_NAME = "_jprofiler_sampler";

    /** The name of the communication thread. */
    private static final String COMM_THREAD_NAME = "_jprofiler_comm_java";

    /** Random non-zero key, generated when the agent is initialized. */
    public static long sessionKey;

    /**
     * Attach state set by switchAttachState. The load side tracks its own state in MethodHooks.
     */
    private static boolean attached = false;

    /**
     * Value of attached before the last switchAttachState call. activateAttach uses it to flush
     * descriptors only on a transition from detached.
     */
    private static boolean wasAttached = false;

    /**
     * System property that prevents the agent from being initialized.
     */
    public static final String NO_LOAD_PROPERTY = "jprofiler.noload";

    /**
     * Buffer holding the published connection state.
     */
    private static Object connectedBuffer;

    /**
     * The cached agent path.
     */
    private static String agentPath;

    static {
        // Initializes only when the class sits in the agent's own package (a relocated copy does
        // not) and the noload property is not true.
        if (Agent.class.getName().contains("torrenex")
                && !Boolean.getBoolean(NO_LOAD_PROPERTY)) {
            initAgent();
        }
    }

    private Agent() {
        // do nothing
    }

    public static native void retransformClasses(String[] names);
    private static native void runOfflineComm0(Object dataBuffer, int osConnectionId);
    public static native void registerThreadStart(Thread t, Object runnable, int jourId, String jourEntry);
    public static native void updateExceptionConfig(boolean start);
    static native void addBookmark(String bookmark);
    private static native void setOverrideThreadStatus0(long threadId, int status);
    private static native void resetOverrideThreadStatus0(long threadId);
    private static native boolean isOffline();
    private static native int getPort();
    private static native boolean isFullyRetransformable();
    public static native void setClassProbeRecording(boolean isClassProbeRecording);
    public static native ThreadContext.PlatformThreadContext[] getJavaThreadManagers0();
    private static native String getAgentPath0();
    public static native void setConfigModification(String version, String filePath);

    public static native void setThreadTracking(boolean enabled);
    public static native void setVirtualThreadTracking(boolean enabled);

    public static native void setIgnoredVThread(long virtualThreadId);
    public static native void registerComponentType(Class<?> clazz, String catName, int catId);
    public static native void registerDisplayName(Class<?> clazz, String methodName, String desc, int type, boolean owns);
    public static native void setExceptionRecording(boolean startRecording);

    public static native void setThreadName(Thread thread, String name);

    public static native boolean hasStartupConfig();
    public static native boolean hasHeapDump();
    public static native void runnableSleep(int millis);
    public static native int getStoredDeadTreeCount();

    public static native long getCounter();

    public static native long getVmStartTime();

    public static native long getTag(Object o, boolean createTagIfAbsent);

    public static native boolean setHasShutdownActions(boolean hasShutdownActions);
    /**
     * Stays 0 until generateSessionKey has run.
     */
    public static long getSessionKey() {
        return sessionKey;
    }

    public static void overrideThreadStatus(int state) {
        ThreadContext context = ThreadContext.currentContext();
        setOverrideThreadStatus0(context.threadId, state);
    }

    public static void resetThreadStatus() {
        ThreadContext context = ThreadContext.currentContext();
        resetOverrideThreadStatus0(context.threadId);
    }

    /**
     * Order: JVM-stop triggers fire before the shutdown save.
     */
    static void initServices() {
        TriggerManager.fireJvmStop();
        AgentController.saveOnShutdown();
    }

    /**
     * Loads the session: method ids are resolved first. The probe registry is configured from the session before
     * the sampler receives it.
     */
    static void sendEvent(int streamId, byte[] javaClassName, String serializedArgs, int[] serializedTypes, int objects[], Object[] serializedObjects) {
        MethodIdResolver.resolve(serializedObjects);
        ConfigNode site = SessionLoader.loadSession(streamId, javaClassName, serializedArgs, serializedTypes, objects);
        ProbeRegistry.configure(site);
        Sampler.addSite(site);
    }

    static void flush() {
        BufferSupport.flush();
    }

    static void clearPending() {
        SessionLoader.resetCaches();
    }

    static long getTimestamp() {
        return Sampler.currentTimestamp();
    }

    /**
     * Start a thread for the offline-capturing mode.
     * @param osConId the connection id passed to the native communication loop.
     */
    public static void startOfflineComm(final int osConId) {
        // Daemon, so the communication loop never keeps the JVM alive.
        new Thread(COMM_THREAD_NAME) {
            {
                setDaemon(true);
            }

            @Override
            public void run() {
                runOfflineComm0(ProbeRegistry.getProbes(), osConId);
            }
        }.start();
    }

    /**
     * Helper function to keep track of some states on the loading side.
     */
    static boolean applyAttachState(boolean attached, boolean activateSplit) {
        // Attaching always enables split dispatch and filtered hooks. Detaching disables them only
        // when switchAttachState has not also attached, so each side keeps the other's hooks
        // alive.
        MethodHooks.setLoadAttached(attached);
        if (attached) {
            SplitDispatch.setEnabled(true);
            if (activateSplit) {
                MethodHooks.setInstrumentationEnabled(true);
            }
            MethodHooks.setFilteredEnabled(true);
        } else {
            if (!Agent.attached) {
                MethodHooks.setInstrumentationEnabled(false);
                MethodHooks.setFilteredEnabled(false);
                SplitDispatch.setEnabled(false);
            }
        }
        // Return the real state
        return MethodHooks.isInstrumentationEnabled();
    }

    static void activateAttach(boolean split, boolean flush) {
        if (split) {
            SplitDispatch.setEnabled(true);
            // Descriptors are flushed only when split is on, a flush is requested and the agent
            // was not attached before the last switch.
            if (flush && !wasAttached) {
                ProbeRegistry.flushDescriptors();
            }
        }
    }

    static boolean switchAttachState(boolean attached, boolean activateSplit) {
        // Captured before the overwrite so activateAttach can see the previous state.
        wasAttached = Agent.attached;
        Agent.attached = attached;
        if (attached) {
            if (activateSplit) {
                MethodHooks.setInstrumentationEnabled(true);
            }
            MethodHooks.setFilteredEnabled(true);
        } else {
            // Mirror of applyAttachState: a detach leaves everything on while the load side is
            // still attached. The returned value is the actual instrumentation state, which may
            // differ from the request, e.g. attaching with activateSplit false.
            if (!MethodHooks.isLoadAttached()) {
                MethodHooks.setInstrumentationEnabled(false);
                MethodHooks.setFilteredEnabled(false);
                SplitDispatch.setEnabled(false);
            }
        }

        // Return the real state
        return MethodHooks.isInstrumentationEnabled();
    }

    public static boolean isRecording() {
        return MethodHooks.isInstrumentationEnabled();
    }

    public static boolean isAttached() {
        return attached;
    }

    /**
     * Checks the requested heap dump path and writes the heap dump.
     *
     * @param path user-specified path to write the heap dump to
     * @param checkWritable whether the path should be used; if it cannot be written, a temp file is used instead
     *
     * @return the path of the written dump or <code>null</code>.
     */
    public static String resolveDumpPath(String path, boolean checkWritable, boolean compactFormat, boolean useGZip) {
        // Without checkWritable the user path is dropped and a temp file is used.
        if (!checkWritable) {
            path = null;
        } else {
            try {
                // Writability check: create the file with one byte, then delete it. If the delete
                // fails and the file still exists, one retry follows after 500 ms, then the
                // temp-file fallback applies. Any exception also falls back to the temp file.
                RandomAccessFile rf = new RandomAccessFile(path, "rw");
                try {
                    rf.setLength(1);
                } finally {
                    rf.close();
                }
                File dumpFile = new File(path);
                if (!dumpFile.delete() && dumpFile.exists()) {
                    Thread.sleep(500);
                    if (!dumpFile.delete() && dumpFile.exists()) {
                        path = null;
                    }
                }
            } catch (Throwable e) {
                path = null;
            }
        }
        return writeDump(StderrLogger.INSTANCE, path, compactFormat, useGZip);
    }

    /**
     * Writes a heap dump to the given path or to a temp file if the path is <code>null</code>.
     * @param heapPathOverride a user specified path to write the heap dump to
     *
     * @return function returns the exported path.
     */
    public static String writeDump(Printer logger, String heapPathOverride, boolean compactFormat, boolean useGZip) {
        try {
            String fn = heapPathOverride;
            // A null path means a temp file prefixed "jdm" in the agent temp dir. A given path is
            // made absolute.
            if (fn == null) {
                fn = File.createTempFile("jdm", HeapDumpAction.extension(useGZip), NativeLibraries.getTempDir()).getAbsolutePath();
            } else {
                File outFile = new File(fn);
                fn = outFile.getAbsolutePath();
            }
            return HeapDumpAction.save(logger, fn, compactFormat, false, useGZip);
        }
        catch (IOException ioe) {
            // Only IOException is turned into a null result; other throwables propagate to the
            // caller.
            ioe.printStackTrace();
            return null; // could not write file
        }
    }

    /**
     * Force reset of profiler.
     */
    public static void reset() {
        ProbeRegistry.resetProbeStates();
    }

    /**
     * Find the probe for the specified name.
     * 
     * @param n
     *            The name of the probe to retrieve.
     * @return The ProbeContext for the specified name or <code>null</code> if not found.
     */
    static ProbeContext findProbe(String n) {
        return ProbeRegistry.getProbes().findProbe(n);
    }

    public static String getAgentPath() {
        // Fetched from the native side once and then cached. setAgentPath replaces the cached
        // value.
        if (agentPath == null) {
            agentPath = getAgentPath0();
        }
        return agentPath;
    }

    public static void setAgentPath(String path) {
        agentPath = path;
    }

    private static void initAgent() {
        try {
            // Native methods are registered first because later steps call natives such as
            // isFullyRetransformable, getPort and isOffline. The first throwable skips all
            // remaining steps and is only printed.
            NativeAgentMethods.register(Agent.class, 18);
            System.setProperty("jna.profiler.prefix", "__ejt_nmp_");
            AllocationTracker.warmUp();
            registerRmiModules();
            ProbeRegistry2.publishProbes(isFullyRetransformable());
            generateSessionKey();
            MonitorTracker.registerLockClasses();
            publishAgentProperties(false);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Generate a session key.
     */
    public static void generateSessionKey() {
        SecureRandom random = new SecureRandom();
        // 0 means "no key yet", so drawing repeats until the value is nonzero. A key that is
        // already set is kept.
        while (sessionKey == 0) {
            sessionKey = random.nextLong();
        }
    }

    /**
     * Does nothing.
     */
    public static void doNothing() {
    }

    /**
     * First thing to be called when attaching.
     */
    public static synchronized void initializeAttach(boolean initCpu, String tmpDir) {
        // The temp dir override is applied before buffers are initialized. Failures in buffer or
        // CPU setup are ignored so attach still completes and the probes get primed.
        NativeLibraries.setTempDirOverride(tmpDir);
        ProbeDispatch2.setEnabled(true);
        try {
            BufferSupport.initialize(initCpu);
        } catch (Throwable t) {
            // do nothing
        }
        if (initCpu) {
            try {
                CpuProfiling.initialize();
            } catch (Throwable t) {
                // do nothing
            }
        }

        primeProbes();

        if (initCpu)
            System.err.println("JProfiler> Attach mode initialized");
    }

    /**
     * Start the thread sampler.
     */
    public static void startSampler() {
        try {
            // The sampler thread is started through the platform helper's privileged run.
            // Recorders are initialized only after it was started, and any failure is printed, not
            // thrown.
            PlatformSupport.getPlatformHelper().doPrivileged(new Supplier<Object>() {

                public Object get() {
                    new Sampler(SAMPLER_THREAD_NAME).start();
                    return null;
                }
            });
            EventRecorder.initializeRecorders();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Publish an ipv6 property.
     */
    public static void publishIpv6Property(boolean ipv6) {
        // The debug property only controls diagnostics; without it, failures stay silent.
        boolean debug = Boolean.getBoolean("jprofiler.debugAgentMonitor");
        try {
            PerfAccess.createString("jprofiler.ipv6", 1, 5, String.valueOf(ipv6));
        } catch (Throwable t ) {
            if (debug) {
                System.err.println("ipv6 property not published");
                t.printStackTrace();
            }
        }
    }

    public static void publishConnectionProperty(boolean connected) {
        boolean debug = Boolean.getBoolean("jprofiler.debugAgentMonitor");
        try {
            boolean publish = false;
            // The buffer is resolved once. It comes either from the public static
            // "connectedBuffer" field of the class named by the system property, or from a newly
            // created entry.
            if (connectedBuffer == null) {
                String sp = System.getProperty(CONNECTED_BUFFER_CLASS_PROPERTY);
                if (sp != null) {
                    Class<?> clazz = Class.forName(sp);
                    Field f = clazz.getField("connectedBuffer");
                    connectedBuffer = f.get(null);
                } else {
                    connectedBuffer = PerfAccess.createString("jprofiler.guiConnected", 3, 5, String.valueOf(connected), 10);
                    // A newly created entry already holds the current value, so the overwrite
                    // below is skipped this time.
                    publish = true;
                }
            }
            if (!publish) {
                ByteBuffer buffer = (ByteBuffer)connectedBuffer;
                // Overwritten in place from position 0 with the text and a zero terminator. For
                // example, "false" writes 5 bytes plus the terminator, 6 in all.
                buffer.position(0);
                buffer.put(String.valueOf(connected).getBytes());
                buffer.put((byte) 0);
            }
            if (debug) {
                System.err.println("Connection property published");
            }
        } catch (Throwable t) {
            if (debug) {
                System.err.println("Connection property not published");
                t.printStackTrace();
            }
        }
    }

    /**
     * Names a class whose public static connectedBuffer field is reused instead of creating a new
     * entry.
     */
    public static final String CONNECTED_BUFFER_CLASS_PROPERTY = "jprofiler.connectedBufferClass";

    /**
     * Returns the buffer holding the published connection state.
     */
    public static Object getConnectedBuffer() {
        return connectedBuffer;
    }

    /**
     * Publish the agent properties.
     */
    public static void publishAgentProperties(boolean attach) {
        boolean debug = Boolean.getBoolean("jprofiler.debugAgentMonitor");
        try {
            // The loaded marker is published on its own, so a failure there does not stop the
            // remaining properties.
            try {
                PerfAccess.createString("jprofiler.loaded", 1, 5, "true");
            } catch (Throwable t) {
                // ignore
            }
            // A normal start publishes protocol, port and offline mode. An attach publishes only
            // the connected state as true.
            if (!attach) {
                PerfAccess.createString("jprofiler.protocol", 1, 5, String.valueOf(69));
                PerfAccess.createString("jprofiler.port", 1, 5, String.valueOf(getPort()));
                PerfAccess.createString("jprofiler.offline", 1, 5, String.valueOf(isOffline()));
            } else {
                publishConnectionProperty(true);
            }
            if (debug) {
                System.err.println("Agent properties published");
            }
        } catch (Throwable t ) {
            if (debug) {
                System.err.println("Agent properties not published");
                t.printStackTrace();
            }
        }
    }

    /**
     * Prime the probes by calling the filtered method hooks a few times.
     */
    private static void primeProbes() {
        // Each iteration pairs one enter with one exit, so the hooks end balanced after 10 rounds.
        int i = 0;
        while (i < 10) {
            MethodHooks.enterFilteredMethod3((short) 1, (short) 0, (short)0);
            MethodHooks.exitFilteredMethod2((short) 0, (short)0);
            i++;
        }
    }

    /**
     * Helper function to retrieve the annotation names for a certain class.
     *
     * @param clazz
     *            The class to retrieve the annotation names for.
     * @param annotationNames
     *            An array to store the annotation names in.
     * @return The number of annotations of this class or 0 if an error occurred.
     */
    public static int getAnnotationNames(Class<?> clazz, String[] annotationNames) {
        // annotationNames must hold at least as many slots as the class has annotations. A short
        // array or a null class ends in the catch and returns 0, even if some slots were already
        // filled.
        try {
            Annotation[] annotations = clazz.getAnnotations();
            for (int i = 0; i < annotations.length; ++i) {
                annotationNames[i] = annotations[i].annotationType().getName();
            }
            return annotations.length;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Shared empty result, also used as the type template for toArray.
     */
    private static final ProbeContext[] EMPTY_PROBES = new ProbeContext[0];
    
    @NotNull
    private static ProbeContext[] resolveProbes(String name, boolean printMessage) {
        // "builtin.AllCustom" selects every injected or embedded probe. The result is empty when
        // there are none.
        if ("builtin.AllCustom".equals(name)) {
            List<ProbeContext> filtered = null;
            for (ProbeContext probe : ProbeRegistry.getProbes().probes) {
                EventRecorder recorder = probe.getCollector();
                if (recorder.isInjected() || recorder.isEmbedded()) {
                    if (filtered == null) {
                        filtered = new ArrayList<>();
                    }
                    filtered.add(probe);
                }
            }
            if (filtered == null) {
                return EMPTY_PROBES;
            }
            return filtered.toArray(EMPTY_PROBES);
        }
        ProbeContext probe = findProbe(name);
        if (probe == null) {
            // Unknown builtin names always print the available probes. Other names print only when
            // printMessage is set and the property is true. An unknown name always yields an empty
            // array.
            if (name.startsWith("builtin.")) {
                System.err.println("JProfiler> Probe " + name + " not found.");
                System.err.println("JProfiler> Available probes are: ");
                for (ProbeContext p : ProbeRegistry.getProbes().probes) {
                    if (!p.isForceDisabled()) {
                        System.err.println("JProfiler>   " + p.getName());
                    }
                }
            } else if (printMessage) {
                if (Boolean.getBoolean("jprofiler.showProbeNameMessage")) {
                    System.err.println("JProfiler> Probe " + name + " not found. Setting stored for probes that are added in the future.");
                    System.err.println("JProfiler> Currently available probes are: ");
                    for (ProbeContext p : ProbeRegistry.getProbes().probes) {
                        if (!p.isForceDisabled()) {
                            System.err.println("JProfiler>   " + p.getName());
                        }
                    }
                }
            }
            return EMPTY_PROBES;
        } else {
            return new ProbeContext[] { probe };
        }
    }

    /**
     * Applies telemetry settings to the probes with the specified name.
     * @param name
     *            The name of the probe.
     * @param flag
     *            The flag to set.
     * @param instrumented
     *            The instrumentation flag.
     * @param complete
     *            Flag whether the instrumentation is complete.
     */
    public static void instrumentProbe(String name, FlagCodes flag, boolean instrumented, boolean complete) {
        ProbeContext[] probes = resolveProbes(name, true);
        // When nothing matched, or for "builtin.AllCustom", the setting is stored as pending so
        // probes added later receive it. Any current matches are still updated.
        if (isAllProbes(probes, name)) {
            PendingProbeSettings.INSTANCE.storeTelemetry(name, flag, instrumented, complete);
        }
        for (ProbeContext probe : probes) {
            probe.getCollector().setTelemetryEnabled(flag, instrumented, complete);
        }
    }

    /**
     * Applies recording settings to the probes with the specified name. The GC probe is handled separately.
     * @param name
     *            The name of the probe.
     * @param included
     *            Set to true if the probe should record.
     * @param classEvents
     *            Second recording flag passed on to the probes.
     * @param highlight
     *            Only the first element is passed on to the probes.
     * @param classLoadEvents
     *            Last recording flag passed on to the probes and the GC probe.
     */
    public static void instrumentProbes(String name, boolean included, boolean classEvents, boolean[] highlight, boolean classLoadEvents) {
        // The GC probe has no probe context here; included starts or stops GC time recording
        // instead.
        if ("builtin.GCProbe".equals(name)) {
            recordGcTime(included, classLoadEvents);
        } else {
            ProbeContext[] probes = resolveProbes(name, true);
            if (isAllProbes(probes, name)) {
                PendingProbeSettings.INSTANCE.storeRecording(name, included, classEvents, true);
            }
            // Only the first element counts; a null or empty array gives false.
            boolean criticalModeFirst = highlight != null && (highlight.length > 0 && highlight[0]);
            for (ProbeContext probe : probes) {
                // The thread managers are fetched from the native side again for each probe.
                applyToProbe(included, classEvents, criticalModeFirst, classLoadEvents, probe, getJavaThreadManagers0());
            }
        }
    }

    static void flushProbeState() {
        PendingProbeSettings.INSTANCE.flush();
    }

    /**
     * Applies recording settings to the probes with the specified name for the given thread managers.
     * @param name
     *          The name of the probe.
     * @param included
     *          Set to true if the probe should record.
     * @param classEvents
     *          Second recording flag passed on to the probes.
     * @param delayRead
     *          Third recording flag passed on to the probes.
     * @param ptm
     *          The thread managers to apply the probe to.
     */
    static void applyProbeToThreads(String name, boolean included, boolean classEvents, boolean delayRead,
            ThreadContext.PlatformThreadContext[] ptm) {
        if ("builtin.GCProbe".equals(name)) {
            // In this path the GC end is always recorded with false.
            recordGcTime(included, false);
        } else {
            ProbeContext[] probes = resolveProbes(name, false);
            if (isAllProbes(probes, name)) {
                PendingProbeSettings.INSTANCE.storeRecording(name, included, classEvents, false);
            }

            for (ProbeContext probe : probes) {
                applyToProbe(included, classEvents, delayRead, false, probe, ptm);
            }
        }
    }

    private static boolean isAllProbes(ProbeContext[] probes, String name) {
        return probes.length == 0 || "builtin.AllCustom".equals(name);
    }

    private static void applyToProbe(boolean included, boolean classEvents, boolean delayRead, boolean classLoadEvents,
            ProbeContext probeContext, ThreadContext.PlatformThreadContext[] ptm) {
        // A null context is ignored.
        if (probeContext == null)
            return;
        // On a change from disabled to recording, the sites of an injected probe are reset and
        // descriptors are flushed before recording starts.
        if (!probeContext.isActive() && included) {
            if (probeContext.getMetaData() != null && probeContext.getCollector().isInjected()) {
                ProbeRegistry.resetSitesOfType(probeContext.getProbeId());
            }
            ProbeRegistry.flushDescriptors();
        }
        probeContext.getCollector().setRecording(included, classEvents, delayRead, classLoadEvents, ptm);
    }

    /**
     * Register a loaded class together with its class loader.
     *
     * @param theClass the loaded class
     */
    static void registerLoadedClass(Class<?> theClass, ClassLoader loader) {
        ClassLoaderProbe.getInstance().recordClassLoad(theClass, loader);
    }

    public static void registerRmiModules() {
        try {
            Class<?> clazz = Class.forName("sun.rmi.transport.Connection");
            PlatformSupport.getPlatformHelper().markIgnored(clazz, "sun.rmi.transport");
            PlatformSupport.getPlatformHelper().markIgnored(clazz, "sun.rmi.transport.tcp");
        } catch (Throwable t ) {
            if (Boolean.getBoolean("jprofiler.debugModules")) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Determine whether the agent should be disabled.
     */
    public static boolean isAgentDisabled() {
        if (!JavaVersion.isSupported()) {
            return true;
        }

        return false;
    }

    /**
     * Records the GC time.
     * @param start
     *          Is this the start or stop of GC?
     * @param sensible
     *          Passed on when the GC stops.
     */
    private static void recordGcTime(boolean start, boolean sensible) {
        if (start) {
            // Negated wall-clock milliseconds scaled by 1000, plus the counter. For example, 2 ms
            // and a counter of 5000 give 3000.
            GcTimeRecorder.recordStart(- System.currentTimeMillis() * 1000L + Agent.getCounter());
        } else {
            GcTimeRecorder.recordEnd(sensible);
        }
    }

    /**
     * Interns the string and returns its numerical id.
     * @param in
     *          The encoded string.
     * @param complete
     *          Flag passed on to the platform helper.
     * @return
     *          The numerical id of the interned string.
     */
    static long internString(byte[] in, boolean complete) {
        // The bytes are decoded with the version-specific decoder before interning.
        String javaString = JavaVersion.decodeString(in);
        return PlatformSupport.getPlatformHelper().internString(javaString, complete);
    }
}
