package com.welneria.demo.server;

import com.welneria.demo.server.handlers.RmiHandler;
import com.welneria.demo.server.handlers.WsHandlerService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The starter, through its console launcher, in its own VM, in the folder that holds dist/agent/torrenex.jar (the repository root),
 * so its children load the built agent.
 */
class DemoFleetIT {
    private static final File AGENT_JAR = new File(System.getProperty("agent.jar", "../dist/agent/torrenex.jar"));
    private static final String AGENT = "-javaagent:dist/agent/torrenex.jar=";
    private static final String LAUNCHER = "install4j.com.ejt.demo.server.TorrenexDemoServerStarter_demo_console";

    @Test
    void starterStartsTheFleetAndEndsItWhenStopped(@TempDir Path dir) throws Exception {
        File root = AGENT_JAR.getCanonicalFile().getParentFile().getParentFile().getParentFile();
        File log = dir.resolve("demo.log").toFile();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process starter = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), LAUNCHER)
                .directory(root).redirectErrorStream(true).redirectOutput(log).start();
        List<ProcessHandle> children = new ArrayList<>();
        try {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
            while (children.size() < 11 || !serversAnswer()) {
                assertTrue(System.nanoTime() < deadline, () -> "fleet not up: " + read(log));
                Thread.sleep(500);
                children = starter.children().collect(Collectors.toList());
            }
            List<String> started = new ArrayList<>();
            for (ProcessHandle child : children) {
                // the command line from /proc: ProcessHandle.Info leaves out long ones
                List<String> arguments = Arrays.asList(new String(Files.readAllBytes(Path.of("/proc", String.valueOf(child.pid()), "cmdline"))).split("\0"));
                String agent = arguments.stream().filter(a -> a.startsWith(AGENT)).findFirst().orElse(AGENT + "none");
                started.add(agent.substring(AGENT.length()) + " " + arguments.get(arguments.size() - 1));
            }
            Collections.sort(started);
            List<String> expected = new ArrayList<>();
            expected.add("name=RMI handler,group=Demo/Workers,keyStore= RMI");
            expected.add("name=Web service handler,group=Demo/Workers,keyStore= WS");
            expected.addAll(Collections.nCopies(3, ",pool=Demo/Web,keyStore= REQUEST"));
            expected.addAll(Collections.nCopies(3, ",pool=Demo/Workers/JDBC,keyStore= JDBC_JOB"));
            expected.addAll(Collections.nCopies(3, ",pool=Demo/Workers/JMS,keyStore= JMS"));
            Collections.sort(expected);
            assertEquals(expected, started);

            starter.destroy();
            assertTrue(starter.waitFor(30, TimeUnit.SECONDS));
            for (ProcessHandle child : children) {
                child.onExit().get(30, TimeUnit.SECONDS);
                assertFalse(child.isAlive());
            }
        } finally {
            children.forEach(ProcessHandle::destroyForcibly);
            starter.descendants().forEach(ProcessHandle::destroyForcibly);
            starter.destroyForcibly().waitFor();
        }
    }

    private static boolean serversAnswer() {
        try {
            LocateRegistry.getRegistry("localhost", RmiHandler.PORT).lookup(RmiHandler.NAME);
            new WsHandlerService().getWsHandlerPort().getExchangeRate("USD", "EUR");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String read(File log) {
        try {
            return new String(Files.readAllBytes(log.toPath()));
        } catch (Exception e) {
            return e.toString();
        }
    }
}
