/*
 * Starts the application through the install4j Unix launcher: main sets two system properties,
 * then passes a target class name, the mode string "launch", an identifier, a fixed launcher
 * property set and the unchanged command-line arguments to UnixLauncher.start.
 */
package install4j.com.torrenex.server;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class Helper {

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static main.
     */
    private Helper() {
    }

    public static void main(String args[]) {
        // These properties are set before UnixLauncher.start, so they are already present when the
        // runtime starts.
        System.setProperty("install4j.launcherId", "2736");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.torrenex.server.Helper", "launch", "712486c1", getProperties(), args);
    }

    // Launcher settings handed to the install4j runtime
    private static Properties getProperties() {
        // A fresh Properties object is built on each call, so no state is shared between calls.
        Properties properties = new Properties();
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
        properties.setProperty("executablePath", "bin/torrenex_obfuscate");
        return properties;
    }
}
