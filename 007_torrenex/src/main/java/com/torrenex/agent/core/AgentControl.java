/*
 * Bridges the agent's Java side to a set of native entry points and keeps the process-wide agent
 * state in static fields. The static initializer sets up probes, the session id and the published
 * performance counters as soon as the class is loaded, unless it is disabled by a property.
 * Recording and attach state are combined through CallTracer flags, so either switchRecording or
 * setAttachState can keep sampling on while the other turns off. The class also registers a
 * controller MBean and optionally a JMX connector, writes heap snapshots, and looks up, activates
 * or defines probes by name through the ProbeControl session.
 */
package com.torrenex.agent.core;

import com.torrenex.agent.facade.ProbeFacade;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.probes.ClassLoaderProbe;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.cache.RecordedCallee;
import com.torrenex.agent.probe3.FrontendProbeMetaData;
import com.torrenex.agent.telemetry.model.ChartDescriptorWrapper;
import com.torrenex.agent.appserver.ConcurrencyTracer;
import com.torrenex.agent.telemetry.model.ProbeRecord;
import com.torrenex.agent.trigger.TriggerManager;
import com.torrenex.agent.actions.HeapDumpTrigger;
import com.torrenex.agent.util.ConfigKeys;
import com.torrenex.agent.base.NativeLibraries;
import com.torrenex.agent.util.FileSupport;
import com.torrenex.agent.core.util.heap.HeapDumps;
import com.torrenex.agent.core.util.heap.SnapshotLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.rmi.registry.LocateRegistry;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import jdk.internal.agent.ConnectorAddressLink;
import sun.management.counter.Units;
import sun.management.counter.Variability;
import jdk.internal.perf.Perf;

public class AgentControl {

    private static final String SAMPLER_THREAD_NAME = "_jprofiler_sampler";

    /**
     * Communication thread running in Java.
     */
    private static final String COMM_THREAD_NAME = "_jprofiler_comm_java";

    public static final String CONNECTED_BUFFER_CLASS_PROPERTY = "jprofiler.connectedBufferClass";

    /**
     * Stays 0 until initSessionId assigns it, and that method never stores 0, so a zero value
     * means no id has been generated yet.
     */
    public static long sessionId;

    /**
     * Read by switchRecording so that stopping recording does not disable CallTracer while the
     * agent is attached.
     */
    private static boolean attached = false;

    /**
     * Registered as a StandardMBean in startJmxServer under REMOTE_CONTROLLER_OBJECT_NAME.
     */
    private static ProbeFacade controller = new ProbeFacade();

    public static final String NOLOAD_PROPERTY = "jprofiler.noload";

    /**
     * Obtained on first use by publishConnectedProperty, either from a static field named
     * connectedBuffer on the class given by CONNECTED_BUFFER_CLASS_PROPERTY or from a newly
     * created Perf string. Later calls overwrite its contents in place as a ByteBuffer.
     */
    private static Object connectedBuffer;

    /**
     * Built lazily on the first getAnnotationTypeId call and never changed after that.
     */
    private static Map<String, Integer> ejbAnnotationTypes;

    /**
     * Collects probe ids between flushes; it is null after each flush triggered by the -1
     * sentinel.
     */
    private static List<Integer> pendingProbeIds;

    /**
     * Last path returned by getDataDirectory. It lets the code register deletion on exit only when
     * the reported directory changes.
     */
    private static File dataDirectory;

    static {
        // Runs initAgent only when the class name contains PRODUCT_NAME and the NOLOAD_PROPERTY
        // system property is not true. Any static call, including the empty preload, triggers this
        // block once.
        if (AgentControl.class.getName().contains(AgentConstants.PRODUCT_NAME))
            if (!Boolean.getBoolean(NOLOAD_PROPERTY)) {
                initAgent();
            }
    }

    public static native void a(String[] argv, boolean preload, String[] args);

    private static native void b(Object session, int controlPort);

    public static native void a(Class cls, String sig, int index);

    public static native void a(Class cls, String name, String sig, int index);

    static native void a(String name);

    public static native void a(Thread thread, String name);

    private static native boolean t();

    public static native void a(Class cls);

    private static native void u();

    public static native void a(int level);

    public static native void a(boolean state);

    public static native long a();

    private static native void e(int mode);

    private static native void v();

    public static native int a(Object[] objects);

    private static native boolean w();

    private static native int x();

    private static native byte[] y();

    public static native boolean b();

    public static native void a(Object obj);

    public static native long b(Object obj);

    public static native boolean c();

    public static native void b(boolean state);

    public static native CallStack[] d();

    public static native void e();

    /**
     * Prints a two-line warning to standard error when RuntimeHelper reports any names. With an
     * empty list it does nothing.
     */
    private static void checkDangerousVmParams() {
        List dangerousNames = RuntimeHelper.getInstance().getNames();
        if (dangerousNames.size() > 0) {
            System.err.println("JProfiler> WARNING: Dangerous VM parameters detected: " + dangerousNames);
            System.err.println("JProfiler> The profiling interface of the JVM might crash for certain operations");
        }
    }

    public static long getSessionId() {
        return sessionId;
    }

    public static void setSamplingMode(int mode) {
        e(mode);
    }

    public static void resetProbes() {
        v();
    }

    /**
     * Passes control to the native side first, then resets ProbeControl.samplingStart to -1L.
     */
    public static void stopProfiling() {
        u();
        ProbeControl.samplingStart = -1L;
    }

    static void applyDefaultSettings() {
        ProbeControl.applyConfig(TriggerManager.start(), false);
    }

    /**
     * For internal use only.
     */
    static void startJmxServer() {
        // Uses a dedicated MBean server only when jmxServerPort is positive and
        // com.sun.management.jmxremote.port is unset. Otherwise the controller is registered on
        // the platform server and no connector is started. For example, with jmxServerPort 0 only
        // the registration happens.
        try {
            boolean remotePortSet = System.getProperty("com.sun.management.jmxremote.port") != null;
            boolean createJmxServer = AgentConstants.jmxServerPort > 0 && !remotePortSet;

            MBeanServer mBeanServer;
            if (createJmxServer) {
                mBeanServer = MBeanServerFactory.createMBeanServer("jprofiler");
            } else {
                mBeanServer = ManagementFactory.getPlatformMBeanServer();
            }
            ObjectName objectName = new ObjectName(AgentConstants.REMOTE_CONTROLLER_OBJECT_NAME);
            mBeanServer.registerMBean(new StandardMBean(controller, com.torrenex.agent.facade.AgentControl.class), objectName);
            if (createJmxServer) {
                Map<String, String> environment = new HashMap<String, String>();
                // A configured password file must be a readable regular file; otherwise the method
                // returns after the warning. The MBean stays registered, but no connector is
                // created.
                if (AgentConstants.jmxPasswordFile.length() > 0) {
                    File jmxPasswordFile = new File(AgentConstants.jmxPasswordFile);
                    if (!jmxPasswordFile.isFile() || !jmxPasswordFile.canRead()) {
                        System.err.println("JProfiler> WARNING: JMX password file " + jmxPasswordFile.getPath()
                                + " cannot be found.");
                        return;
                    } else {
                        environment.put("jmx.remote.x.password.file", AgentConstants.jmxPasswordFile);
                    }
                } else {
                    System.err.println("JProfiler> WARNING: No authentication for JMX server specified.");
                    System.err.println("JProfiler> Pass -Djprofiler.jmxPasswordFile=[file] to set up authentication");
                }
                JMXConnectorServer server;
                // If the first attempt throws, an RMI registry is created on jmxServerPort and
                // creation is retried once. A second failure goes to the outer catch.
                try {
                    server = createJmxConnectorServer(mBeanServer, environment);
                } catch (Throwable t) {
                    // Try to create an internal registry
                    LocateRegistry.createRegistry(AgentConstants.jmxServerPort);
                    server = createJmxConnectorServer(mBeanServer, environment);
                }
                System.err.println("JProfiler> JMX server started, use jpcontroller to connect");
                exportJmxAddress(server);
            }
        } catch (Exception e) {
            // Exceptions are printed only when the showMBeanErrors system property is true;
            // otherwise they are silently dropped.
            if (Boolean.getBoolean("jprofiler.showMBeanErrors")) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For internal use only.
     */
    static void addPendingProbe(int probeId) {
        // The list is created before the sentinel check, so a -1 with nothing pending passes an
        // empty list. For example, calls with 5, 9 and then -1 hand [5, 9] to
        // ConcurrencyTracer.applyProbes, and the next id starts a new list.
        if (pendingProbeIds == null) {
            pendingProbeIds = new ArrayList<Integer>();
        }
        if (probeId == -1) {
            ConcurrencyTracer.applyProbes(pendingProbeIds);
            pendingProbeIds = null;
        } else {
            pendingProbeIds.add(probeId);
        }
    }

    private static JMXConnectorServer createJmxConnectorServer(MBeanServer mBeanServer, Map<String, String> environment)
            throws IOException {
        JMXServiceURL address = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:"
                + AgentConstants.jmxServerPort + "/jmxrmi");
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(address, environment, mBeanServer);
        server.start();
        return server;
    }

    private static void exportJmxAddress(JMXConnectorServer server) {
        // Any Throwable from ConnectorAddressLink is swallowed, so the server keeps running even
        // if its address is not exported.
        try {
            ConnectorAddressLink.export(server.getAddress().toString());
        } catch (Throwable e) {
            // also when the module of the address link is not exported to the agent
            // ignore
        }
    }

    public static long currentTime() {
        // Returns the latest value held by MemorySampler rather than reading a system clock.
        return MemorySampler.latestSampleValue();
    }

    /**
     * For internal use only.
     */
    public static void startCommThread(final int controlPort) {
        // Runs as a daemon so that this thread does not keep the JVM alive. It passes the current
        // ProbeControl session and controlPort to the native method b.
        new Thread(COMM_THREAD_NAME) {
            {
                setDaemon(true);
            }

            public void run() {
                AgentControl.b(ProbeControl.getSession(), controlPort);
            }
        }.start();
    }

    /**
     * For internal use only.
     */
    static boolean switchRecording(boolean go, boolean sampling) {
        // The agent flag always follows go. Turning recording on enables CallTracer only when
        // sampling is true, and turning it off disables it only when not attached. For example, go
        // false while attached leaves CallTracer enabled, and the method returns true.
        CallTracer.setAgentFlag(go);
        if (go) {
            if (sampling) {
                CallTracer.setEnabled(true);
            }
        } else {
            if (!attached) {
                CallTracer.setEnabled(false);
            }
        }
        return CallTracer.isEnabled();
    }

    /**
     * For internal use only.
     */
    static boolean setAttachState(boolean attach, boolean sampling) {
        // Mirrors switchRecording. Symbol flags are cleared only on a transition from detached to
        // attached with sampling. Detaching disables CallTracer only when the agent flag set by
        // switchRecording is off.
        boolean oldAttached = attached;
        attached = attach;
        if (attach) {
            if (sampling) {
                if (!oldAttached) {
                    ProbeControl.clearSymbolFlags();
                }
                CallTracer.setEnabled(true);
            }
        } else {
            if (!CallTracer.isAgentFlag()) {
                CallTracer.setEnabled(false);
            }
        }
        return CallTracer.isEnabled();
    }

    public static boolean isSampling() {
        return CallTracer.isEnabled();
    }

    public static boolean isAttached() {
        return attached;
    }

    /**
     * Initiate collection of the heap. A temporary file is created if fileName is null.
     */
    public static String takeSnapshot(String fileName, boolean inuse, boolean fullGc, boolean open) {
        // When inuse is false, the file name is dropped and a temporary file is used. Otherwise,
        // writability is probed by creating a one-byte file and deleting it. Any failure,
        // including a null name, also falls back to a temporary file.
        if (!inuse) {
            fileName = null;
        } else {
            try {
                RandomAccessFile f = new RandomAccessFile(fileName, "rw");
                f.setLength(1);
                f.close();
                new File(fileName).delete();
            } catch (Throwable t) {
                fileName = null;
            }
        }
        return writeSnapshot(HeapDumps.DEFAULT_LOGGER, fileName, fullGc, open);
    }

    public static String writeSnapshot(SnapshotLogger logger, String pathName, boolean fullGc, boolean open) {
        try {
            // A null path becomes a new temporary file in NativeLibraries.getTempDir(), with
            // prefix jdm and the suffix chosen by HeapDumpTrigger.fileSuffix(open). The return
            // value is whatever dumpHeap returns, or null when an IOException is printed.
            return HeapDumpTrigger.dumpHeap(logger, pathName == null ? File.createTempFile("jdm",
                    HeapDumpTrigger.fileSuffix(open), NativeLibraries.getTempDir()).getAbsolutePath() : new File(pathName)
                    .getAbsolutePath(), fullGc, false, open);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static CalleeProbe findProbe(String name) {
        return ProbeControl.getSession().findProbe(name);
    }

    public static File getDataDirectory() {
        // The native byte array starts with a flag byte, where 1 marks a temporary directory,
        // followed by the path bytes. A null or empty array yields null. When the path differs
        // from the previous result, a temporary directory and its direct children are registered
        // for deletion on exit, so this happens once per new path.
        byte[] bytes = y();
        if (bytes != null && bytes.length > 0) {
            boolean tempDirectory = bytes[0] == 1;
            File result = new File(FileSupport.bytesToPath(bytes, 1, bytes.length - 1));
            if (!result.equals(dataDirectory)) {
                if (tempDirectory) {
                    ConfigKeys.deleteOnExitQuietly(result);
                    File[] files = result.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            ConfigKeys.deleteOnExitQuietly(file);
                        }
                    }
                }
                dataDirectory = result;
            }
            return result;
        }
        return null;
    }

    /**
     * For internal use only.
     */
    private static void initAgent() {
        // Steps run in order: synchronizer registration, probe installation, then session id,
        // before the counters are published. Trigger configuration is applied on a separate daemon
        // thread only when t() returns true. Its second argument is true when
        // AgentSettings.autoStart is false. Throwables are printed, not rethrown, so class
        // initialization does not fail.
        try {
            LockOwnerTracker.registerSynchronizers();
            com.torrenex.agent.probe3.ProbeRegistry.installProbes();
            initSessionId();
            if (t()) {
                new Thread("_jprofiler_trigger_initializer") {
                    {
                        setDaemon(true);
                    }

                    public void run() {
                        ProbeControl.applyConfig(TriggerManager.getConfig(), !AgentSettings.autoStart);
                    }
                }.start();
            }
            publishAgentProperties(false);
            checkDangerousVmParams();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Generate random session id.
     */
    public static void initSessionId() {
        // Retries until the random value is nonzero, and leaves an already assigned id untouched.
        SecureRandom random = new SecureRandom();
        while (sessionId == 0) {
            sessionId = random.nextLong();
        }
    }

    /**
     * For internal use only.
     */
    static void initAttachMode() {
        initialize();
        System.err.println("JProfiler> Attach mode initialized");
    }

    /**
     * Has an empty body; calling it only forces class initialization, which runs the static
     * initializer.
     */
    public static void preload() {
    }

    /**
     * Synchronized so that concurrent callers cannot interleave the setup. initSampling runs
     * before the sampler thread starts.
     */
    public static synchronized void initialize() {
        ProbeRegistry.setEnabled(true);
        ProbeDispatcher.setEnabled(true);

        if (AgentConstants.mBeanDelay == 0) {
            startJmxServer();
        }

        initSampling();
        startSampler(false);
    }

    public static void startSampler(boolean shutdownHook) {
        new MemorySampler(SAMPLER_THREAD_NAME, shutdownHook).start();
    }

    public static void publishConnectedProperty(boolean guiConnected) {
        // Failures are reported only when the debugAgentMonitor system property is true.
        boolean debug = Boolean.getBoolean("jprofiler.debugAgentMonitor");
        try {
            boolean createdNow = false;
            if (connectedBuffer == null) {
                String bufferClass = System.getProperty(CONNECTED_BUFFER_CLASS_PROPERTY);
                if (bufferClass != null) {
                    connectedBuffer = Class.forName(bufferClass).getField("connectedBuffer").get(null);
                } else {
                    connectedBuffer = Perf.getPerf().createString(AgentConstants.GUI_CONNECTED_PROPERTY, Variability.VARIABLE.intValue(), Units.STRING.intValue(),
                            String.valueOf(guiConnected), 10);
                    // A newly created counter already holds the value, so the in-place rewrite
                    // below is skipped. A buffer taken from another class is written immediately.
                    createdNow = true;
                }
            }
            if (!createdNow) {
                ByteBuffer bb = (ByteBuffer) connectedBuffer;
                // Writes the text and a zero terminator from position 0. Switching from false to
                // true writes "true\0" over the first five bytes, so the terminator hides the
                // leftover byte. Six bytes for "false\0" fit the length of 10 given at creation.
                bb.position(0);
                bb.put(String.valueOf(guiConnected).getBytes());
                bb.put((byte) 0);
            }
            if (debug)
                System.err.println("Connection property published");
        } catch (Throwable t) {
            if (debug) {
                System.err.println("Connection property not published");
                t.printStackTrace();
            }
        }
    }

    public static Object getConnectedBuffer() {
        return connectedBuffer;
    }

    public static void publishAgentProperties(boolean connected) {
        boolean debug = Boolean.getBoolean("jprofiler.debugAgentMonitor");
        try {
            Perf perf = Perf.getPerf();
            // The loaded marker has its own catch, so if it fails the remaining counters are still
            // published.
            try {
                perf.createString(AgentConstants.LOADED_PROPERTY, Variability.CONSTANT.intValue(), Units.STRING.intValue(), "true");
            } catch (Throwable e) {
                // ignore
            }
            // Without a connection, the protocol version, the port from x() and the offline flag
            // from w() are published as constant strings. With a connection, only the connected
            // flag is written.
            if (!connected) {
                perf.createString(AgentConstants.PROTOCOL_PROPERTY, Variability.CONSTANT.intValue(), Units.STRING.intValue(),
                        String.valueOf(AgentConstants.PROTOCOL_VERSION));
                perf.createString(AgentConstants.PORT_PROPERTY, Variability.CONSTANT.intValue(), Units.STRING.intValue(), String.valueOf(x()));
                perf.createString(AgentConstants.OFFLINE_PROPERTY, Variability.CONSTANT.intValue(), Units.STRING.intValue(), String.valueOf(w()));
            } else {
                publishConnectedProperty(true);
            }
            if (debug)
                System.err.println("Agent properties published");
        } catch (Throwable t) {
            if (debug) {
                System.err.println("Agent properties not published");
                t.printStackTrace();
            }
        }
    }

    private static void initSampling() {
        // Records ten event values and ten markers with fixed arguments through CallTracer before
        // the sampler thread is started.
        for (int i = 0; i < 10; ++i) {
            CallTracer.recordEventValue((short) 1, (short) 0, (short) 0);
            CallTracer.recordMarker((short) 0, (short) 0);
        }
    }

    public static int getAnnotationTypeId(Class cls) {
        // Returns the id of the first annotation, in getAnnotations order, that appears in the
        // map, or 0 when none match or reflection throws. For example, a class annotated with
        // javax.ejb.Stateless yields 7.
        if (ejbAnnotationTypes == null) {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("javax.ejb.Stateful", 6);
            map.put("javax.ejb.Stateless", 7);
            map.put("javax.ejb.Singleton", 14);
            map.put("javax.ejb.MessageDriven", 8);
            map.put("javax.persistence.Entity", 9);
            ejbAnnotationTypes = map;
        }
        try {
            for (int i = 0; i < cls.getAnnotations().length; i++) {
                Annotation annotation = cls.getAnnotations()[i];
                Integer id = ejbAnnotationTypes.get(annotation.annotationType().getName());
                if (id != null && id > 0) {
                    return id;
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        return 0;
    }

    private static CalleeProbe getProbeOrWarn(String name) {
        // For an unknown name, lists every probe in the session that is not pass-through on
        // standard error and returns null, which callers treat as a no-op.
        CalleeProbe result = findProbe(name);
        if (result == null) {
            System.err.println("JProfiler> Probe " + name + " not found.");
            System.err.println("JProfiler> Available probes are: ");
            for (CalleeProbe probe : ProbeControl.getSession().probeArray) {
                if (!probe.isPassThrough()) {
                    System.err.println("JProfiler>   " + probe.getName());
                }
            }
        }
        return result;
    }

    /**
     * Add a listener to a probe.
     */
    public static void addProbeListener(String probeName, ProbeRecord listener, boolean aggregationType,
            boolean cumulative) {
        CalleeProbe probe = getProbeOrWarn(probeName);
        if (probe != null) {
            probe.getSettings().setRequest(listener, aggregationType, cumulative);
        }
    }

    public static void applyProbe(String probeName, boolean active, boolean onEnter, boolean onExit) {
        CalleeProbe probe = getProbeOrWarn(probeName);
        // Passes the stacks returned by d() to applyProbeInternal.
        applyProbeInternal(active, onEnter, onExit, probe, d());
    }

    static void applyProbeById(int probeId, boolean active, boolean onEnter, CallStack[] stacks) {
        // Resolves the name through ConfigKeys.probeNameForId, and always passes onExit as false.
        applyProbeInternal(active, onEnter, false, getProbeOrWarn(ConfigKeys.probeNameForId(probeId)), stacks);
    }

    private static void applyProbeInternal(boolean active, boolean onEnter, boolean onExit, CalleeProbe probe,
            CallStack[] stacks) {
        // Only an inactive-to-active transition resets by the probe's depth when its config asks
        // for a reset, and then clears symbol flags. The settings are applied in every case. A
        // null probe is ignored.
        if (probe != null) {
            if (!probe.isActive() && active) {
                if (probe.getConfig() != null && probe.getConfig().isReset()) {
                    ProbeControl.resetByType(probe.getDepth());
                }
                ProbeControl.clearSymbolFlags();
            }
            probe.getSettings().applyState(active, onEnter, onExit, stacks);
        }
    }

    /**
     * Command of the profiling UI: starts or stops recording the named probe.
     */
    public static void updateProbe(String probeName, boolean active, boolean onEnter, boolean onExit) {
        applyProbeInternal(active, onEnter, onExit, getProbeOrWarn(probeName), d());
    }

    /**
     * Command of the profiling UI: defines a probe from its meta data (its payload type is its id) if this
     * VM does not have it, then starts or stops recording it.
     */
    public static void defineProbe(String probeName, FrontendProbeMetaData details, boolean active, boolean onExit) {
        if (findProbe(probeName) == null) {
            // An existing probe with the same name is kept as it is. In both cases updateProbe is
            // then called with onEnter set to false.
            ProbeControl.getSession().addProbe(new CalleeProbe(probeName, RecordedCallee.class,
                    new ChartDescriptorWrapper(details), details.getPayloadType()));
        }
        updateProbe(probeName, active, false, onExit);
    }

    static void instrumentClass(Class cls, ClassLoader loader) {
        // Forwards each loaded class and its loader to the ClassLoaderProbe singleton.
        ClassLoaderProbe.getInstance().onClassLoad(cls, loader);
    }

    /**
     * Prevents instances, since every member is static.
     */
    private AgentControl() {
    }

}
