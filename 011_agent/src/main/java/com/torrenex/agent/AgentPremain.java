package com.torrenex.agent;

import com.torrenex.agent.base.NativeLibraries;
import com.torrenex.agent.base.NativeLibraryLoader;
import com.torrenex.agent.instrument.ClassResolver;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * Entry of the agent jar (its manifest's Premain-Class): a monitored VM loads it with
 * <code>-javaagent:agent/torrenex.jar=name=&lt;vm&gt;,group=&lt;group&gt;,keyStore=</code>.
 */
public class AgentPremain {

    public static void premain(String options, Instrumentation instrumentation) {
        AgentConfig.init(options);
        // The Java instrumentation: annotated transactions, custom telemetries and the transaction probes.
        // It needs the libraries beside the agent jar.
        try {
            ClassResolver.install(instrumentation);
        } catch (LinkageError e) {
            System.err.println("Agent> " + e + " The Java instrumentation is not started.");
        }
        // The native library is looked for in the platform directory beside the agent jar, then
        // on the library path. Without it only the Java parts of the agent run.
        File nativeDir = new File(NativeLibraries.getAgentHome(), NativeLibraries.getPlatformName(true));
        try {
            NativeLibraryLoader.loadNativeLibrary(nativeDir.getPath());
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Agent> " + e.getMessage() + " Native agent parts are not started.");
        }
    }
}
