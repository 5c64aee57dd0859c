package com.torrenex.agent.servers.inject;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.AgentVm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * End-user monitoring's classes in a VM with the agent: the agent's start gives the server class loader the agent
 * jar, so a web application's loader gets its own copy of the servers package while the agent's other classes are
 * shared, and that copy serves the tracker script under its versioned name.
 */
class ServerClassLoaderIT {
    @TempDir
    Path dir;

    public static class Main {
        public static void main(String[] args) throws Exception {
            ClassLoader application = new URLClassLoader(new URL[0], Main.class.getClassLoader());
            ClassLoader loader = ServerClassLoader.create(application);
            Class<?> resource = loader.loadClass(TrackerResource.class.getName());
            System.out.println("own copy=" + (resource != TrackerResource.class && resource.getClassLoader() == loader));
            System.out.println("shared=" + (loader.loadClass(AgentConfig.class.getName()) == AgentConfig.class));
            Object tracker = resource.getMethod("get", String.class).invoke(null, TrackerResource.TRACKER_FILE);
            Method path = tracker.getClass().getMethod("getVersionedPath");
            Method content = tracker.getClass().getMethod("getContent");
            System.out.println("path=" + path.invoke(tracker));
            System.out.println("placeholder=" + ((String) content.invoke(tracker)).contains("'@LOAD_TIME@?id='"));
        }
    }

    @Test
    void webApplicationsGetTheirOwnServerClasses() throws Exception {
        String out = AgentVm.run(AgentVm.AGENT_JAR, "name=vm1", dir.resolve("out.txt").toFile(), Main.class);
        assertTrue(out.contains("own copy=true\n"), out);
        assertTrue(out.contains("shared=true\n"), out);
        assertTrue(out.matches("(?s).*path=tracker\\d+\\.js\n.*"), out);
        assertTrue(out.contains("placeholder=true\n"), out);
    }
}
