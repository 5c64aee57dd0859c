package com.torrenex.agent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts a VM with the built agent jar (dist/agent/torrenex.jar) and a main class of the test classes.
 */
public class AgentVm {
    public static final File AGENT_JAR = new File(System.getProperty("agent.jar", "../dist/agent/torrenex.jar"));

    /**
     * The README's boot layout: the agent jar and, from dist/lib, the libraries that the agent uses on the boot class path.
     */
    public static List<String> bootLayout() throws Exception {
        StringBuilder path = new StringBuilder("-Xbootclasspath/a:").append(AGENT_JAR.getCanonicalPath());
        File lib = new File(AGENT_JAR.getCanonicalFile().getParentFile().getParentFile(), "lib");
        for (Class<?> library : List.of(com.google.common.collect.MapMaker.class, org.objectweb.asm.ClassReader.class,
                org.objectweb.asm.commons.AdviceAdapter.class)) {
            path.append(File.pathSeparator).append(new File(lib, new File(library.getProtectionDomain().getCodeSource().getLocation().toURI()).getName()));
        }
        return List.of(path.toString());
    }

    /**
     * @return the VM's output; the VM must end with exit code 0 within a minute.
     */
    public static String run(File agentJar, String options, File out, Class<?> main, String... args) throws Exception {
        return run(agentJar, options, out, new ArrayList<>(), main, args);
    }

    public static String run(File agentJar, String options, File out, List<String> vmOptions, Class<?> main, String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String classes = new File(main.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> command = new ArrayList<>(Arrays.asList(java, "-javaagent:" + agentJar.getCanonicalPath() + "=" + options));
        command.addAll(vmOptions);
        command.addAll(Arrays.asList("-cp", classes, main.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true).redirectOutput(out);
        Process p = pb.start();
        try {
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), "child VM did not end");
            String output = Files.readString(out.toPath());
            assertEquals(0, p.exitValue(), output);
            return output;
        } finally {
            p.destroyForcibly();
        }
    }
}
