package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.descriptors.ProbeVersion;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.setup.ConfigSupport;
import com.torrenex.agent.base.util.Modules;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A library probe as the registry sets it up, in a VM without the native library: the thread's backend is a
 * recorder of what the probe hands it, the probe's context records into a recorder that keeps the finished
 * calls and events, and recording is on. The probe's handlers are then called as its callee calls them.
 */
public final class ProbeRig {
    /**
     * The backend the provider gives every thread: it times the calls it is handed, opens a tracking tag for
     * an outgoing call and has a transaction running.
     */
    public static final class Backend implements ProbeBackend {
        public final AbbrevCodec session = new AbbrevCodec(42);
        public final TraceNode transaction = new TraceNode(43, 1, 0L, 0L);
        public final List<MetricsNode> started = new ArrayList<>();

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public long registerSource(ProbeVersion version, int extraFlags, boolean sampled) {
            return 0;
        }

        @Override
        public long registerSourceSampled(ProbeVersion version, int extraFlags, boolean sampled, boolean verbose) {
            return 0;
        }

        @Override
        public long registerMethod(int sourceTypeId, String methodName, int returnTypeFlag, boolean sampled) {
            return 0;
        }

        @Override
        public TraceNode startTransaction(boolean verbose, boolean callArgs, int obtainRef) {
            return transaction;
        }

        @Override
        public TraceNode findTransaction(boolean sampled, boolean recordedArgAvail, int returnPresence) {
            return null;
        }

        @Override
        public void beginPhase(MetricsNode callNode, int isLast) {
            started.add(callNode);
            ThreadContext.markNanoTime(callNode);
        }

        @Override
        public void completeTransaction(TraceNode probeNode, MetricsNode callNode, int attrNames) {
            started.add(callNode);
            ThreadContext.markNanoTime(callNode);
        }

        @Override
        public long currentTimeNanos() {
            return System.nanoTime();
        }

        @Override
        public long registerMetricSampled(String metricName, int unit, boolean millis, boolean trace) {
            return 0;
        }

        @Override
        public long registerMetric(String metricName, int unit, boolean millis) {
            return 0;
        }

        @Override
        public boolean storeValue(long valueId, Object object) {
            return object != null;
        }

        @Override
        public boolean storeValueIfAbsent(long keyId, Object key, boolean logNewSession) {
            return key != null;
        }

        @Override
        public AbbrevCodec findSession(String sessionId, String sessionManagerName, boolean createIfNeeded) {
            return session;
        }

        @Override
        public void flush() {
        }
    }

    /**
     * The probe's recorder: keeps the finished calls and the events instead of buffering them for the profiler.
     */
    public static class Recorder extends EventRecorder {
        public final List<MetricsNode> nodes = new ArrayList<>();
        public final List<RecordEvent> events = new ArrayList<>();

        public Recorder(AbstractProbe2 owner, ProbeDescriptor descriptor, int flags, ProbeContext probeContext) {
            super(owner, descriptor, flags, probeContext);
        }

        /**
         * The registry has started recording.
         */
        @Override
        public boolean isRecording() {
            return true;
        }

        @Override
        public void recordNodeWithTime(ProbeBackend backend, MetricsNode node) {
            nodes.add(node);
        }

        @Override
        public void recordNodeDefault(ProbeBackend backend, MetricsNode node) {
            nodes.add(node);
        }

        @Override
        public void onEvent(ProbeBackend backend, RecordEvent event, int count) {
            events.add(event);
        }

        // the native thread context's timing of a node, as the transaction agent's recorder does it

        @Override
        public void recordAlloc(MetricsNode node) {
            ThreadContext.markNanoTime(node);
        }

        @Override
        public void recordFree(MetricsNode node) {
            ThreadContext.markNanoTime(node);
        }

        @Override
        public void recordRelease(MetricsNode node) {
            ThreadContext.markNanoTime(node);
        }

        @Override
        public void recordDestroy(MetricsNode node) {
            ThreadContext.markNanoTime(node);
        }

        /**
         * The name an event or a call was recorded under.
         */
        public static String nameOf(Object descriptor) {
            return descriptor instanceof ProbeEntry ? ((ProbeEntry) descriptor).getEntryName() : String.valueOf(descriptor);
        }
    }

    public static final Backend BACKEND = new Backend();

    /**
     * As at the agent's start without the native library: the libraries' classes are in unnamed modules, which
     * are open already; of the JDK's modules, what the test VM's command line opens.
     */
    private static final class UnnamedModules implements Modules.ModuleAccessHandler {
        @Override
        public void addOpens(Class to, String packageName) {
            if (!to.getModule().isOpen(packageName, ProbeRig.class.getModule())) {
                throw new UnsupportedOperationException(packageName);
            }
        }

        @Override
        public void addExports(Class to, String packageName) {
            if (!to.getModule().isExported(packageName, ProbeRig.class.getModule())) {
                throw new UnsupportedOperationException(packageName);
            }
        }

        @Override
        public boolean isAccessible(Object module, ClassLoader from) {
            return !((Module) module).isNamed();
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public void addReads(Module source, Module target) {
            if (!source.canRead(target)) {
                throw new UnsupportedOperationException(source.getName());
            }
        }
    }

    static {
        ProviderRegistry.setProvider(() -> BACKEND);
        Modules.setHandler(new UnnamedModules());
    }

    private ProbeRig() {
    }

    /**
     * The built-in probe of that name as the agent's start creates it, configured as the registry configures it
     * from a session's probes (ProbeRegistry.configure, whose native gate only the native library answers): with
     * the settings registered under its name, which first read the probe's element where the session has one.
     */
    public static AbstractProbe2 configure(String probeName, String element) throws IOException {
        List<ProbeContext> probes = new ArrayList<>();
        ProbeRegistry2.createProbes(probes, false);
        for (ProbeContext probe : probes) {
            if (probe.getName().equals(probeName)) {
                ClassNames settings = ConfigSupport.getSettings(probe.getName());
                if (element != null) {
                    ConfigNode node = new ConfigNode();
                    node.parseString(element);
                    settings.load(node);
                }
                probe.configure(settings, element == null ? ProbeState.ENABLED : ProbeState.UNCHANGED, false);
                return probe.getTarget();
            }
        }
        throw new IllegalArgumentException(probeName);
    }

    /**
     * Gives the probe its context with a recording recorder and turns recording and event recording on.
     */
    public static Recorder attach(AbstractProbe2 probe, String name) {
        ProviderRegistry.setProvider(() -> BACKEND);
        BACKEND.started.clear();
        ProbeContext context = new ProbeContext(name, Recorder.class, probe, 1);
        probe.setRecording(true, true, false);
        return (Recorder) context.getCollector();
    }
}
