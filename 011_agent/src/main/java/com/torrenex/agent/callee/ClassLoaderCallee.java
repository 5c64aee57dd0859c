package com.torrenex.agent.callee;

/**
 * Which classes a web application's server class loader takes from the agent's own loader: the
 * agent's classes outside the servers package, so that the classes loaded for the application
 * share the agent's state.
 */
public class ClassLoaderCallee {
    private static final String AGENT_PACKAGE = "com.torrenex.agent.";
    private static final String SERVERS_PACKAGE = "com.torrenex.agent.servers.";

    public static boolean useSystemClassLoader(String className) {
        return className.startsWith(AGENT_PACKAGE) && !className.startsWith(SERVERS_PACKAGE);
    }
}
