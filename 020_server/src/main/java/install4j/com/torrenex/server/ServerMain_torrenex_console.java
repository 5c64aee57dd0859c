/*
 * Starts the server's console entry point through the install4j Unix launcher: main sets two
 * launcher system properties, then passes the target class name, a launch mode, an identifier, a
 * fixed property set and the command-line arguments to UnixLauncher.start.
 */
package install4j.com.torrenex.server;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class ServerMain_torrenex_console {
    /**
     * The private constructor prevents instances, since the class only offers the static main.
     */
    private ServerMain_torrenex_console() {
    }

    public static void main(String[] args) {
        // These are set before start so they are already in place when the launcher runs.
        System.setProperty("install4j.launcherId", "121");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.torrenex.server.ServerMain", "launch", "220d2ea6", getProperties(), args);
    }

    /**
     * Builds a new Properties object on each call, holding fixed string pairs that are passed
     * through unchanged.
     */
    private static java.util.Properties getProperties() {
        java.util.Properties properties = new java.util.Properties();
        properties.setProperty("10005", "0");
        properties.setProperty("10011", "1");
        properties.setProperty("102", "0");
        properties.setProperty("104", "0");
        properties.setProperty("106", "1");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "0");
        properties.setProperty("164", "1");
        properties.setProperty("169", "0");
        // This path is relative, not absolute.
        properties.setProperty("executablePath", "bin/torrenex_console");
        return properties;
    }
}
