package com.torrenex.agent.base;

import com.torrenex.agent.AgentVm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * RMI call correlation between two VMs in the README's boot layout (the agent on the boot class path, as the native library lays it out):
 * the agent's start defines the connection streams in java.rmi; the client marks its call in the call header, the
 * server asks the client for its call site over the same connection and gets the site and the client agent's id.
 */
class RmiCorrelationIT {
    @TempDir
    Path dir;

    @Test
    void theServerGetsTheCallSiteOfTheClient() throws Exception {
        List<String> options = new ArrayList<>(AgentVm.bootLayout());
        options.addAll(List.of("--add-exports", "java.rmi/sun.rmi.transport=ALL-UNNAMED"));
        Path portFile = dir.resolve("port");
        CompletableFuture<String> server = CompletableFuture.supplyAsync(() -> {
            try {
                return AgentVm.run(AgentVm.AGENT_JAR, "name=server", dir.resolve("server.txt").toFile(), options, RmiCorrelationVms.Server.class, portFile.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        for (int i = 0; i < 600 && !Files.exists(portFile) && !server.isDone(); i++) {
            Thread.sleep(100);
        }
        String client = AgentVm.run(AgentVm.AGENT_JAR, "name=client", dir.resolve("client.txt").toFile(), options, RmiCorrelationVms.Client.class,
                Files.readString(portFile));
        String out = server.get();
        assertTrue(out.contains("module=java.rmi\n"), out);
        assertTrue(out.contains("header=12\n"), out);
        assertTrue(out.contains("operation=" + RmiCorrelationVms.MARKER + "\n"), out);
        String clientId = client.replaceAll("(?s).*client=(-?\\d+) site=42\n.*", "$1");
        assertTrue(out.contains("split=42 " + clientId + " 4711\n"), out + client);
        assertTrue(client.contains("end=-1\n"), client);
    }
}
