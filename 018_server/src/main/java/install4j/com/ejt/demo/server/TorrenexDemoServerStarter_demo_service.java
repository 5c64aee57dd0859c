/*
 * Launches a service on Unix: main sets two system properties, then passes a main class name, an
 * identifier string, a freshly built property set and the unchanged command-line arguments to
 * UnixLauncher.start.
 */
package install4j.com.ejt.demo.server;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class TorrenexDemoServerStarter_demo_service {
    private TorrenexDemoServerStarter_demo_service() {
    }

    public static void main(String[] args) {
        // These are set before start so the launcher can read them once it runs.
        System.setProperty("install4j.launcherId", "856");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.welneria.demo.server.TorrenexDemoServerStarter", null, "81384491", getProperties(), args);
    }

    private static Properties getProperties() {
        // Each call returns a new Properties object holding only string keys and values.
        Properties properties = new Properties();
        properties.setProperty("125", "1");
        properties.setProperty("executablePath", "demo/demo_service");
        properties.setProperty("158", "0");
        // The placeholder stays unexpanded here; this code does no substitution.
        properties.setProperty("103", "${installer:sys.tempDir}/demo_error.log");
        properties.setProperty("162", "0");
        properties.setProperty("104", "0");
        properties.setProperty("102", "1");
        properties.setProperty("106", "1");
        properties.setProperty("10005", "0");
        properties.setProperty("105", "output.log");
        properties.setProperty("148", "0");
        properties.setProperty("169", "0");
        properties.setProperty("164", "1");
        properties.setProperty("10011", "1");
        return properties;
    }
}
