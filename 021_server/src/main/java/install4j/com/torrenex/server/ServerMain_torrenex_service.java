/*
 * Starts the server's main class through the install4j Unix launcher, handing over the
 * command-line arguments unchanged, the two system properties set just before and the string
 * key-value set built by getProperties.
 */
package install4j.com.torrenex.server;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class ServerMain_torrenex_service {

    /**
     * The private constructor blocks instantiation, since the class only carries the static entry
     * point.
     */
    private ServerMain_torrenex_service() {
    }

    public static void main(String[] args) {
        // Both properties are set before UnixLauncher.start, so they are already in place when the
        // launcher runs.
        System.setProperty("install4j.launcherId", "70");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.torrenex.server.ServerMain", null, "f5937bc2", getProperties(), args);
    }

    /**
     * Builds a new Properties object on each call.
     */
    private static Properties getProperties() {
        Properties properties = new Properties();

        properties.setProperty("102", "1");
        properties.setProperty("executablePath", "bin/torrenex_service");
        // The ${installer:sys.tempDir} placeholder is stored as literal text and is not expanded
        // here.
        properties.setProperty("103", "${installer:sys.tempDir}/torrenex_error.log");
        properties.setProperty("164", "1");

        properties.setProperty("104", "0");
        properties.setProperty("105", "output.log");

        properties.setProperty("10011", "1");
        properties.setProperty("106", "1");
        properties.setProperty("10005", "0");
        properties.setProperty("169", "0");

        properties.setProperty("158", "0");
        properties.setProperty("148", "0");

        properties.setProperty("125", "1");

        properties.setProperty("162", "0");

        return properties;
    }
}
