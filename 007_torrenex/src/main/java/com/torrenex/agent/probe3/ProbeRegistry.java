/*
 * Builds the agent's built-in probes and forwarding callees, adds any probes a provider class
 * supplies, and keeps a static table that maps an integer id to its callee. installProbes builds
 * the list, gives only the CalleeProbe part to the session, and then publishes every callee.
 * Publishing copies the table, adds each callee under its order, turns its interception methods
 * into bytecode hooks bound to the callee's class, swaps the table in, and hands the hooks to the
 * core registry. Custom probes made later by createCustomProbe take ids that follow the provider
 * probes. They are cached per config until resetCustomProbes clears them.
 */
package com.torrenex.agent.probe3;

import com.torrenex.agent.appserver.ConcurrencyTracer;
import com.torrenex.agent.appserver.ContextPropagationHook;
import com.torrenex.agent.appserver.DisplayHook;
import com.torrenex.agent.appserver.ExceptionalHook;
import com.torrenex.agent.appserver.NamingHook;
import com.torrenex.agent.cache.CalleeBase;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.cache.ForwardingCallee;
import com.torrenex.agent.cache.HotspotRecorder;
import com.torrenex.agent.cache.ProbeHandler;
import com.torrenex.agent.probe2.ConfigProvider;
import com.torrenex.agent.probe2.HandlerProvider;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probes.BatchProbe;
import com.torrenex.agent.probes.ClassLoaderProbe;
import com.torrenex.agent.probes.FileIoProbe;
import com.torrenex.agent.probes.HBaseProbe;
import com.torrenex.agent.probes.HBaseTimingProbe;
import com.torrenex.agent.probes.JdbcProbe;
import com.torrenex.agent.probes.JmsAdvice;
import com.torrenex.agent.probes.JndiAdvice;
import com.torrenex.agent.probes.ProcessProbe;
import com.torrenex.agent.probes.RmiProbe;
import com.torrenex.agent.probes.ServletProbe2;
import com.torrenex.agent.probes.SocketProbe;
import com.torrenex.agent.probes.WebServiceProbe;
import com.torrenex.agent.probes.persistence.EclipseLinkHandler;
import com.torrenex.agent.probes.persistence.ExecuteFlushProbe;
import com.torrenex.agent.probes.persistence.Hibernate3Handler;
import com.torrenex.agent.probes.persistence.Hibernate4Handler;
import com.torrenex.agent.probes.persistence.JpaHandler;
import com.torrenex.agent.probes.persistence.PersistenceContext;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.trigger.InterceptorRegistry;
import com.torrenex.agent.util.BytecodeHook;
import com.torrenex.agent.common.collections.HashIntMap;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeRegistry {

    /**
     * Per-config record for a custom probe. The name is "custom.N"; the id stays 0 when the config
     * is not visible, and such probes are then never put in the probe table.
     */
    public static class CustomProbeEntry {
        String name;
        int id;
    }

    private static final String PROBE_PROVIDER_PROPERTY = "jprofiler.probeProvider";
    /**
     * Lets repeated createCustomProbe calls for a config already in the map reuse the same name
     * and id; resetCustomProbes empties it.
     */
    private static Map<ChartDescriptor, CustomProbeEntry> customProbes = new HashMap();
    /**
     * Next id handed to a provider or custom probe; resetCustomProbes sets it back to
     * customIdBase.
     */
    public static int nextCustomId;
    /**
     * Set in the finally block of buildProbeList to the first id after the provider probes, so a
     * reset keeps those ids reserved.
     */
    public static int customIdBase;
    /**
     * Counter for the "custom.N" names; a reset starts it again at 1.
     */
    private static int probeCount;
    /**
     * Read by findProbe; publishProbes replaces it with a new map rather than changing the current
     * one.
     */
    public static HashIntMap<CalleeBase> probeTable;

    static {
        nextCustomId = 1;
        customIdBase = 1;
        probeCount = 1;
        probeTable = new HashIntMap();
    }

    /**
     * Order matters: building also injects the callees and loads provider probes, the session
     * receives only CalleeProbes, and publishing then covers the forwarding callees too.
     */
    public static void installProbes() {
        List<CalleeProbe> probes = new ArrayList();
        List<CalleeBase> allCallees = buildProbeList(probes);
        ProbeControl.getSession().replaceAll(probes);
        publishProbes(allCallees);
    }

    /**
     * Fills the caller's list with CalleeProbes and returns those plus the ForwardingCallees, so
     * the two lists differ only by the forwarding entries.
     */
    public static List<CalleeBase> buildProbeList(List<CalleeProbe> probes) {
        // One context is shared by the JDBC probe, the persistence probe and all five persistence
        // handlers below.
        PersistenceContext persistenceContext = new PersistenceContext(true);
        // These four are kept in locals because the same instances are also given to
        // ConcurrencyTracer.create, and the hook also to a ForwardingCallee.
        RmiProbe rmiProbe = new RmiProbe();
        WebServiceProbe webServiceProbe = new WebServiceProbe();
        ServletProbe2 servletProbe2 = new ServletProbe2();
        ContextPropagationHook contextPropagationHook = new ContextPropagationHook();
        CalleeProbe persistenceProbe = new CalleeProbe("builtin.PersistenceProbe", HotspotRecorder.class, persistenceContext, -14);
        probes.add(persistenceProbe);
        probes.add(new CalleeProbe("builtin.JdbcProbe", HotspotRecorder.class, new JdbcProbe(persistenceContext), -1));
        probes.add(new CalleeProbe("builtin.JmsProbe", HotspotRecorder.class, new JmsAdvice(), -2));
        probes.add(new CalleeProbe("builtin.JndiProbe", HotspotRecorder.class, new JndiAdvice(), -3));
        probes.add(new CalleeProbe("builtin.ServletProbe", HotspotRecorder.class, servletProbe2, -4));
        probes.add(new CalleeProbe("builtin.RmiProbe", HotspotRecorder.class, rmiProbe, -32));
        probes.add(new CalleeProbe("builtin.WsProbe", HotspotRecorder.class, webServiceProbe, -33));
        probes.add(new CalleeProbe("builtin.FileProbe", HotspotRecorder.class, new FileIoProbe(), -10));
        probes.add(new CalleeProbe("builtin.SocketProbe", HotspotRecorder.class, new SocketProbe(), -11));
        probes.add(new CalleeProbe("builtin.ProcessProbe", HotspotRecorder.class, new ProcessProbe(), -12));
        probes.add(new CalleeProbe("builtin.ClassLoaderProbe", HotspotRecorder.class, ClassLoaderProbe.getInstance(), -5));
        probes.add(new CalleeProbe("builtin.MongoDbProbe", HotspotRecorder.class, new BatchProbe(), -35));
        probes.add(new CalleeProbe("builtin.CassandraProbe", HotspotRecorder.class, new HBaseTimingProbe(), -36));
        probes.add(new CalleeProbe("builtin.HbaseProbe", HotspotRecorder.class, new HBaseProbe(), -37));
        probes.add(new CalleeProbe("builtin.TrackingInterceptor", HotspotRecorder.class,
                ConcurrencyTracer.create(rmiProbe, webServiceProbe, servletProbe2, contextPropagationHook), -9, true));
        // Copied so that the forwarding callees added next stay out of the caller's probe list.
        List<CalleeBase> allCallees = new ArrayList(probes);
        allCallees.add(new ForwardingCallee(contextPropagationHook, -34));
        allCallees.add(new ForwardingCallee(new NamingHook(), -38));
        allCallees.add(new ForwardingCallee(new DisplayHook(), -6));
        allCallees.add(new ForwardingCallee(InterceptorRegistry.getInstance(), -7));
        allCallees.add(new ForwardingCallee(new ExceptionalHook(), -8));
        // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
        // case; otherwise false.
        boolean persistenceQueryMode = Boolean.getBoolean("jprofiler.persistenceQueryMode");
        // These five handlers forward to persistenceProbe; the first uses -14, the same order as
        // persistenceProbe itself.
        allCallees.add(new ForwardingCallee(new Hibernate3Handler(persistenceContext, persistenceQueryMode), persistenceProbe, -14));
        allCallees.add(new ForwardingCallee(new Hibernate4Handler(persistenceContext, persistenceQueryMode), persistenceProbe, -15));
        allCallees.add(new ForwardingCallee(new EclipseLinkHandler(persistenceContext, persistenceQueryMode), persistenceProbe, -16));
        allCallees.add(new ForwardingCallee(new ExecuteFlushProbe(persistenceContext, persistenceQueryMode), persistenceProbe, -17));
        allCallees.add(new ForwardingCallee(new JpaHandler(persistenceContext, persistenceQueryMode), persistenceProbe, -18));
        // Runs before provider probes are appended, so those are not part of this injection.
        CalleeBase.injectProbes(allCallees, "com.torrenex.agent.base.callee.");
        String probeProviderClass = System.getProperty(PROBE_PROVIDER_PROPERTY);
        try {
            // Additional probes come from a provider class named by a system property
            if (probeProviderClass != null) {
                final String providerClass = probeProviderClass;
                // The provider is loaded inside doPrivileged; a checked exception from run arrives
                // wrapped in PrivilegedActionException and is caught by the Throwable handler
                // below.
                for (ConfigProvider handler : AccessController
                        .doPrivileged(new PrivilegedExceptionAction<ConfigProvider[]>() {
                            @Override
                            public ConfigProvider[] run() throws Exception {
                                return loadProbes();
                            }

                            public ConfigProvider[] loadProbes() throws ClassNotFoundException, IllegalAccessException,
                                    InstantiationException {
                                // Loads and initializes the class through the system class loader;
                                // newInstance needs an accessible no-argument constructor.
                                return ((HandlerProvider) Class.forName(providerClass, true, ClassLoader.getSystemClassLoader())
                                        .newInstance()).getConfigProviders();
                            }

                        })) {
                    System.err.println("JProfiler> Registering probe " + handler.getClass().getName());
                    // Ids are consecutive, e.g. with nextCustomId at 1 and two providers the
                    // probes get 1 and 2 and nextCustomId ends at 3.
                    int id = nextCustomId++;
                    CalleeProbe probe = new CalleeProbe(handler.getClass().getName(), HotspotRecorder.class, handler, id);
                    probe.getSettings().setOptionF(true);
                    probes.add(probe);
                    allCallees.add(probe);
                }
            }
            return allCallees;
        } catch (Throwable t) {
            System.err.println("JProfiler> Error: could not register custom interceptors");
            System.err.println("JProfiler> " + t);
            t.printStackTrace();
            return allCallees;
        } finally {
            // Runs on both paths, so with ids 1 and 2 used, customIdBase becomes 3 and custom
            // probes after a reset start at 3.
            customIdBase = nextCustomId;
        }
    }

    /**
     * Leaves probeTable alone, so entries put for earlier custom ids stay until overwritten.
     */
    public static void resetCustomProbes() {
        nextCustomId = customIdBase;
        probeCount = 1;
        customProbes.clear();
    }

    /**
     * Returns null when the handler has no config. Otherwise it returns a new probe that has been
     * added to the session and restarted.
     */
    public static CalleeProbe createCustomProbe(ConfigProvider handler) {
        CalleeProbe probe = null;
        ChartDescriptor config = (ChartDescriptor) handler.getConfig();
        if (config != null) {
            CustomProbeEntry entry = customProbes.get(config);
            // A config seen before reuses its name and id, so only the first call consumes an id
            // and a name number.
            if (entry == null) {
                entry = new CustomProbeEntry();
                if (config.isVisible()) {
                    entry.id = nextCustomId++;
                }
                StringBuilder append = new StringBuilder().append("custom.");
                // Post-increment: the first custom probe is named "custom.1" and probeCount
                // becomes 2.
                int i = probeCount;
                probeCount = i + 1;
                entry.name = append.append(i).toString();
                customProbes.put(config, entry);
            }
            // A fresh CalleeProbe is made on every call, even when the entry is reused.
            probe = new CalleeProbe(entry.name, HotspotRecorder.class, handler);
            probe.getSettings().setOptionG(true);
            if (entry.id > 0) {
                // A later probe for the same config replaces the earlier one in the table under
                // the same id, and the id also becomes the probe's depth.
                putProbe(entry.id, probe);
                probe.setDepth(entry.id);
            }
            ProbeControl.getSession().addProbe(probe);
            probe.getSettings().restart();
        }
        return probe;
    }

    /**
     * The stored callee must be a ProbeHandler, or the cast throws ClassCastException.
     */
    public static ProbeHandler findProbe(int id) {
        return (ProbeHandler) probeTable.get(id);
    }

    public static void publishProbes(Collection<CalleeBase> allCallees) {
        // Works on a copy so findProbe keeps seeing the old table until the swap below.
        HashIntMap newTable = new HashIntMap(probeTable);
        List<BytecodeHook> hooks = new ArrayList();
        for (CalleeBase calleeBase : allCallees) {
            newTable.put(calleeBase.getOrder(), calleeBase);
            InterceptionMethod[] methods = calleeBase.getMetaData();
            if (methods != null) {
                for (InterceptionMethod method : methods) {
                    BytecodeHook hook;
                    // Hooks supplied as BytecodeHook keep their own settings; other methods become
                    // a hook from their class, name and signature with defaults.
                    if (method instanceof BytecodeHook) {
                        hook = (BytecodeHook) method;
                    } else {
                        hook = new BytecodeHook(method.getClassName(), method.getMethodName(), method.getMethodSignature(), 0)
                                .withDefaults();
                    }
                    // The callee class is given in internal form, with slashes instead of dots.
                    hook.setCalleeClass(calleeBase.probeName("com.torrenex.agent.base.callee.").replace('.', '/'));
                    hook.setOrder(calleeBase.getOrder());
                    // A hook without a filter gets "*".
                    if (hook.getFilter() == null) {
                        hook.setFilter("*");
                    }
                    hooks.add(hook);
                }
            }
        }
        probeTable = newTable;
        // Passes the hooks of every callee in the given collection, not only the newly added ones.
        com.torrenex.agent.core.ProbeRegistry.installProbes(hooks.toArray(new BytecodeHook[hooks.size()]), true);
    }

    /**
     * Publishes the hooks of all registered callees again, so that their classes are instrumented anew.
     */
    public static void reinstrumentAll() {
        publishProbes(probeTable.values());
    }

    /**
     * Writes into the current table; the next publishProbes copies it, so the entry carries over.
     */
    public static void putProbe(int probeType, CalleeBase calleeBase) {
        probeTable.put(probeType, calleeBase);
    }
}
