/*
 * Builds method interceptors from configuration nodes and installs them in the shared REGISTRY.
 * configure creates one configurator per node. Each configurator resolves its enabled method
 * children to method ids, defines a metric on the first method that resolves, and adds one
 * ScriptInterceptor per resolved method to a fresh map. The finished map then replaces the
 * registry's contents. All interceptors built from one node share that configurator's thread-local
 * ThreadCallState, which tracks nesting so that only the outermost intercepted call on a thread
 * produces a payload.
 */
package com.torrenex.agent.base.interception2;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.trigger.MethodIdentifier;
import com.torrenex.agent.base.config.ConfigLookup;
import com.torrenex.agent.base.config.MethodIdResolver;
import com.torrenex.agent.base.session.SessionLoader;
import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.probe2.ProbeFlags;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.ProbeRegistry2;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.probe3.Payload;
import com.torrenex.agent.trigger.TraceLog;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.base.util.IdSequence;
import com.torrenex.agent.base.util.Script;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.common.collections.IntMap;

import java.io.IOException;
import java.util.Vector;

/**
 * Interceptor configurator reads a method interception script configuration and adds interceptors to a registry. It also registers
 * a metric.
 */
public class InterceptorConfigurator extends AbstractProbe2 {

    public static final InterceptorRegistry REGISTRY = new InterceptorRegistry();

    /**
     * Configures the provided interceptor methods in provided nodes. This replaces all current configuration.
     * 
     * @param interceptorMethods interceptor records
     * @throws IOException on I/O error
     */
    public static void configure(Vector interceptorMethods) throws IOException {
        // One sequence serves the whole call, so every ScriptInterceptor built below gets a
        // distinct number from ids.value, which it later passes to the script resolver.
        IdSequence ids = new IdSequence();
        HashIntMap<MethodInterceptor[]> interceptors = new HashIntMap<MethodInterceptor[]>();

        for (int i = 0; i < interceptorMethods.size(); i++) {
            ConfigNode node = (ConfigNode) interceptorMethods.get(i);
            try {
                new InterceptorConfigurator(interceptors, ids, node);
            } catch (IOException e) {
                // A node that fails is printed and skipped; interceptors it added before failing
                // stay in the map, and later nodes still run.
                e.printStackTrace();
            }
        }

        // The new map is swapped in only after all nodes are processed, and the previous
        // interceptors are then released.
        REGISTRY.replaceInterceptors(interceptors);
    }

    /**
     * Tracks the nesting of intercepted calls on one thread, so that only the outermost call records a payload.
     */
    public static class ThreadCallState {

        public ThreadContext probes;
        public Payload current;
        /**
         * depth counts the calls entered on this thread; baseDepth is the depth before the call
         * that started current.
         */
        protected int depth;
        private int baseDepth;

        public ThreadCallState() {
            probes = ThreadContext.currentContext();
        }

        public boolean enter() {
            // True only for the call that raises depth from 0 to 1.
            return depth++ == 0;
        }

        public Payload leave() {
            // Returns the payload when depth drops back to baseDepth. Example: enter takes depth
            // from 0 to 1, start sets baseDepth to 0, and a nested enter takes it to 2; the first
            // leave gives 1 and null, and the second gives 0 and the payload. Leaving at depth 0
            // returns null without going negative.
            if (depth > 0) {
                if (--depth == baseDepth) {
                    Payload p = current;
                    current = null;
                    return p;
                }
            }
            return null;
        }

        public void start(Payload p) {
            current = p;
            baseDepth = depth - 1;
        }
    }

    /**
     * One state per configurator, shared by all its interceptors, so nested calls among the
     * methods of one node count as a single span.
     */
    private ThreadLocal<ThreadCallState> threadState = PlatformSupport.getPlatformHelper().createThreadLocal(ThreadCallState::new);

    @SuppressWarnings("rawtypes")
    private InterceptorConfigurator(IntMap<MethodInterceptor[]> interceptors, IdSequence ids, ConfigNode node) throws IOException {
        String name = node.getString("name", "Unknown");
        String description = node.getString("description", "[No description set]");
        boolean annotatePayloads = node.getBoolean("annotatePayloads", false);
        int id = 0;
        int flagBit = 0;
        Vector methods = node.getChildren();
        for (int i = 0; i < methods.size(); i++) {
            ConfigNode mNode = (ConfigNode) methods.get(i);
            if (mNode.getTagName().equalsIgnoreCase("method")) {
                if (mNode.getBoolean("enabled", true)) {
                    String script = ConfigLookup.lookup(mNode, "script");
                    int methodId = MethodIdResolver.resolve(new MethodIdentifier(mNode));
                    // Methods that resolve to id 0 are skipped. The metric is defined once, on the
                    // first method that resolves, so a node with no resolvable method registers
                    // nothing.
                    if (methodId != 0) {
                        if (id == 0) {
                            id = defineMetric(name, description);
                            // A flag bit is allocated only when payloads are not annotated;
                            // otherwise flagBit stays 0. It reaches the interceptor as its slot,
                            // and annotatePayloads becomes its recordStack flag.
                            if (!annotatePayloads && flagBit == 0) {
                                flagBit = ProbeFlags.allocateBit(id);
                            }
                        }
                        InterceptorRegistry.addInterceptor(interceptors, methodId, new ScriptInterceptor(threadState, script, ids.value++, contextImpl, id, flagBit, annotatePayloads));
                    }
                }
            }
        }
        if (id != 0) {
            ProbeRegistry.getProbes().addProbe(contextImpl);
            contextImpl.getCollector().recordFromName(contextImpl.getName());
        }
    }

    private int defineMetric(String name, String description) {
        metaData = ProbeDescriptor.create(name);
        metaData.setLegacy(true);
        metaData.setCached(true);
        metaData.setHotspot(true);
        metaData.setControlObject(false);
        metaData.setDisplayName(name);
        // A blank or whitespace-only description keeps the descriptor's default.
        if (description.trim().length() > 0) {
            metaData.setDescription(description);
        }

        // A single key, Event, at index 0 backs both the Events counter and the Average Duration
        // rate.
        int[] keys = new int[] { 0 };

        metaData.addKeys(new String[] { "Event" });
        metaData.addIndexedCounter("Events", keys, "", false);
        metaData.addIndexedRate("Average Duration", keys, "", false);

        int id = ProbeRegistry2.allocateProbeId();
        // The context's collector is enabled as soon as the metric is defined.
        new ProbeContext(ProbeRegistry2.nextScriptName(), EventRecorder.class, this, id).getCollector().setEnabled(true);
        return id;
    }

    @Override
    public ProbeDescriptor getMetaData() {
        return metaData;
    }

    /**
     * Returns null for a null or empty name, and on any compile failure, which is logged to
     * TraceLog.out.
     */
    public static Script loadScript(String name, ClassLoader loader) {
        if (name == null || name.length() == 0) {
            return null;
        }
        try {
            return SessionLoader.instantiate(name, loader);
        } catch (Throwable e) {
            TraceLog.out.println("Could not load script " + name);
            e.printStackTrace(TraceLog.out);
            return null;
        }
    }
}
