package com.torrenex.agent;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.NativeLibraries;
import com.torrenex.agent.base.NativeLibraryLoader;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.events.buffer.ProbeLogger;
import com.torrenex.agent.base.util.Modules;
import com.torrenex.agent.instrument.ClassResolver;
import com.torrenex.agent.patch.PatchTransformer;
import com.torrenex.agent.servers.inject.ServerClassLoader;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Entry of the agent jar (its manifest's Premain-Class): a monitored VM loads it with
 * <code>-javaagent:agent/torrenex.jar=name=&lt;vm&gt;,group=&lt;group&gt;,keyStore=</code>.
 */
public class AgentPremain {

    public static void premain(String options, Instrumentation instrumentation) {
        AgentConfig.init(options);
        // The agent opens JDK packages to itself through the instrumentation, where the native
        // library would do it through JVMTI.
        Modules.setHandler(new InstrumentationModuleAccess(instrumentation));
        defineRmiStreams(instrumentation);
        // The classes that end-user monitoring injects into web applications are loaded from the
        // agent jar, once for each application's class loader.
        File agentJar = AgentConfig.getLoaderRoot();
        if (agentJar != null) {
            try {
                ServerClassLoader.setUrls(new URL[] { agentJar.toURI().toURL() });
            } catch (MalformedURLException e) {
                System.err.println("Agent> " + e);
            }
        }
        // The Java instrumentation: annotated transactions, custom telemetries and the transaction probes,
        // and the class patches of the HTTP client libraries. It needs the libraries beside the agent jar.
        try {
            PatchTransformer.install(instrumentation, ClassResolver.install(instrumentation));
        } catch (Throwable e) {
            System.err.println("Agent> " + e + " The Java instrumentation is not started.");
        }
        // The native library is looked for in the platform directory beside the agent jar, then
        // on the library path. Without it only the Java parts of the agent run.
        File nativeDir = new File(NativeLibraries.getAgentHome(), NativeLibraries.getPlatformName(true));
        try {
            NativeLibraryLoader.loadNativeLibrary(nativeDir.getPath());
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Agent> " + e.getMessage() + " Native agent parts are not started.");
            // Without the library, the profiler core is not initialised, the agent's path is that
            // of its jar, and the probes record into the transaction recorder of their thread and
            // log through it instead of the library's thread contexts.
            System.setProperty(Agent.NO_LOAD_PROPERTY, "true");
            if (agentJar != null) {
                Agent.setAgentPath(agentJar.getPath());
            }
            ProviderRegistry.setProvider(() -> TransactionSessionRecorder.getInstance().getCurrentThread());
            ProbeLogger.setLogger(TransactionSessionRecorder.getInstance());
        }
    }

    /**
     * The connection streams of RMI call correlation subclass package-private classes of the module
     * java.rmi, so they are defined in it, from the agent jar. Their calls reach the agent's classes,
     * which java.rmi sees only on the boot class path, as the native library lays the agent out.
     */
    private static void defineRmiStreams(Instrumentation instrumentation) {
        if (AgentPremain.class.getClassLoader() != null) {
            System.err.println("Agent> The connection streams of RMI call correlation are not defined in java.rmi: the agent jar is not on the boot class path (-Xbootclasspath/a). Correlating RMI calls needs them and the native library.");
            return;
        }
        Module agentModule = AgentPremain.class.getModule();
        try {
            Class<?> connection = Class.forName("sun.rmi.transport.Connection");
            Module rmi = connection.getModule();
            Map<String, Set<Module>> packages = Map.of("sun.rmi.transport", Set.of(agentModule), "sun.rmi.transport.tcp", Set.of(agentModule));
            instrumentation.redefineModule(rmi, Set.of(agentModule), packages, packages, Collections.emptySet(), Collections.emptyMap());
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(connection, MethodHandles.lookup());
            for (String name : new String[] { "TorrenexConnectionInputStream", "TorrenexConnectionOutputStream" }) {
                try (InputStream in = AgentPremain.class.getResourceAsStream("/sun/rmi/transport/" + name + ".class")) {
                    lookup.defineClass(in.readAllBytes());
                }
            }
        } catch (Throwable t) {
            System.err.println("Agent> The connection streams of RMI call correlation are not defined in java.rmi: " + t);
        }
    }

    /**
     * Opens, exports and adds reads of modules for the agent's classes, which sit in the unnamed
     * module of the class loader that loaded the agent jar.
     */
    private static class InstrumentationModuleAccess implements Modules.ModuleAccessHandler {
        private final Instrumentation instrumentation;
        private final Module agentModule = AgentPremain.class.getModule();

        InstrumentationModuleAccess(Instrumentation instrumentation) {
            this.instrumentation = instrumentation;
        }

        @Override
        public void addOpens(Class to, String packageName) {
            redefine(to.getModule(), Collections.emptySet(), Collections.emptyMap(),
                    Collections.singletonMap(packageName, Collections.singleton(agentModule)));
        }

        @Override
        public void addExports(Class to, String packageName) {
            redefine(to.getModule(), Collections.emptySet(), Collections.singletonMap(packageName, Collections.singleton(agentModule)),
                    Collections.emptyMap());
        }

        @Override
        public boolean isAccessible(Object module, ClassLoader from) {
            return from != null && ((Module) module).canRead(from.getUnnamedModule());
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public void addReads(Module source, Module target) {
            redefine(source, Collections.singleton(target), Collections.emptyMap(), Collections.emptyMap());
        }

        private void redefine(Module module, Set<Module> reads, Map<String, Set<Module>> exports, Map<String, Set<Module>> opens) {
            // Unnamed modules read everything and open all their packages already.
            if (module.isNamed()) {
                instrumentation.redefineModule(module, reads, exports, opens, Collections.emptySet(), Collections.emptyMap());
            }
        }
    }
}
