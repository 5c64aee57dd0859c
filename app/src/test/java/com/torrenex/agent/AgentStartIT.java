package com.torrenex.agent;

import com.torrenex.agent.base.NativeLibraries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts VMs with the built agent jar (dist/agent/torrenex.jar) and the options the demo starter gives.
 */
class AgentStartIT {
    private static final File AGENT_JAR = AgentVm.AGENT_JAR;

    @TempDir
    Path dir;

    /** The monitored program: prints what the agent's config and library lookup answer. */
    public static class Main {
        public static void main(String[] args) {
            System.out.println("name=" + AgentConfig.findOption("name"));
            System.out.println("group=" + AgentConfig.getOption("group", "none"));
            System.out.println("pool=" + AgentConfig.findOption("pool"));
            System.out.println("keyStore=[" + AgentConfig.getOption("keyStore", "none") + "]");
            // the settings as TransactionSessionRecorder, HttpProbe and JdbcProbe read them
            System.out.println("maxTransactions=" + AgentConfig.getInt("maxTransactions", 50000));
            System.out.println("maxStringPool=" + AgentConfig.getInt("maxStringPool", 20000));
            System.out.println("httpReplaceIds=" + AgentConfig.getBoolean("httpReplaceIds", true));
            System.out.println("jdbcKeepLiterals=" + AgentConfig.getFlag("jdbcKeepLiterals"));
            System.out.println("loaderRoot=" + AgentConfig.getLoaderRoot());
            System.out.println("agentHome=" + NativeLibraries.getAgentHome() + " jar=" + NativeLibraries.isJarMode());
            System.out.println("main done");
        }
    }

    private String run(String options) throws Exception {
        return run(AGENT_JAR, options);
    }

    private String run(File agentJar, String options) throws Exception {
        return AgentVm.run(agentJar, options, dir.resolve("out.txt").toFile(), Main.class);
    }

    @Test
    void demoOptionsReachTheConfig() throws Exception {
        String out = run("name=vm1,group=Demo/g,keyStore=,maxStringPool=x,jdbcKeepLiterals");
        assertTrue(out.contains("name=vm1\n"), out);
        assertTrue(out.contains("group=Demo/g\n"), out);
        assertTrue(out.contains("pool=null\n"), out);
        assertTrue(out.contains("keyStore=[]\n"), out);
        assertTrue(out.contains("maxTransactions=50000\n"), out);
        // not a number: the caller's default
        assertTrue(out.contains("maxStringPool=20000\n"), out);
        assertTrue(out.contains("httpReplaceIds=true\n"), out);
        // a bare option is a flag
        assertTrue(out.contains("jdbcKeepLiterals=true\n"), out);
    }

    @Test
    void poolFormStartsWithAnEmptyOption() throws Exception {
        String out = run(",pool=Demo/g,keyStore=");
        assertTrue(out.contains("name=null\n"), out);
        assertTrue(out.contains("group=none\n"), out);
        assertTrue(out.contains("pool=Demo/g\n"), out);
        assertTrue(out.contains("jdbcKeepLiterals=false\n"), out);
    }

    @Test
    void runsWithoutTheNativeLibrary() throws Exception {
        String out = run("name=vm1,group=g,keyStore=");
        String library = NativeLibraries.getNativeLibraryFileName(NativeLibraries.AGENT_LIBRARY_BASENAME);
        assertTrue(out.contains("Could not find " + library + " in the native library path."), out);
        assertTrue(out.contains("loaderRoot=" + AGENT_JAR.getCanonicalPath() + "\n"), out);
        assertTrue(out.contains("agentHome=" + AGENT_JAR.getCanonicalFile().getParent() + " jar=true\n"), out);
        assertTrue(out.contains("Agent> The connection streams of RMI call correlation are not defined in java.rmi: the agent jar is not on the boot class path"), out);
        assertTrue(out.contains("main done\n"), out);
    }

    @Test
    void aPartOfTheStartThatFailsIsReported() throws Exception {
        // the agent jar alone on the boot class path: its libraries are not there
        String out = AgentVm.run(AGENT_JAR, "name=vm1", dir.resolve("out.txt").toFile(), List.of("-Xbootclasspath/a:" + AGENT_JAR.getCanonicalPath()), Main.class);
        assertTrue(out.contains(" The Java instrumentation is not started.\n"), out);
        assertTrue(out.contains("main done\n"), out);
    }

    @Test
    void findsItsHomeInAPathThatUrlsEscape() throws Exception {
        File home = dir.resolve("a b%41").toFile();
        File jar = new File(home, "torrenex.jar");
        home.mkdirs();
        Files.copy(AGENT_JAR.toPath(), jar.toPath());
        String out = run(jar, "name=vm1,group=g,keyStore=");
        assertTrue(out.contains("agentHome=" + home.getCanonicalPath() + " jar=true\n"), out);
        assertTrue(out.contains("main done\n"), out);
    }
}
