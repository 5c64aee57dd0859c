/*
 * Starts a console launcher: main sets two system properties, then passes a target class name, a
 * mode string, an id string, a table of settings and the unchanged command-line arguments to
 * UnixLauncher.start.
 */
package install4j.com.ejt.demo.server;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class TorrenexDemoServerStarter_demo_console {

    /**
     * The private constructor blocks instantiation, since the class only carries a static entry
     * point.
     */
    private TorrenexDemoServerStarter_demo_console() {
    }

    public static void main(String[] args) {
        // These are set before UnixLauncher.start so they are already in place while it runs.
        System.setProperty("install4j.launcherId", "858");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.welneria.demo.server.TorrenexDemoServerStarter", "launch", "56a611f5", getProperties(), args);
    }

    // Launcher settings passed to install4j, keyed by numeric option id.
    private static java.util.Properties getProperties() {
        // A new table is built on each call, so no settings are shared between calls.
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
        // This is the only key that is not numeric; its value is a relative path.
        properties.setProperty("executablePath", "demo/demo_console");
        return properties;
    }

}
