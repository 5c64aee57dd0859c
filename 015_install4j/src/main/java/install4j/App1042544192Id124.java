/*
 * Starts the install4j runtime application through its Unix launcher: main sets two system
 * properties, then hands the runtime a fixed option set from getProperties together with the
 * command-line arguments.
 */
package install4j;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class App1042544192Id124 {

    /**
     * Private so the class cannot be instantiated; it only serves as a static entry point.
     */
    private App1042544192Id124() {

    }

    public static void main(String[] args) {
        // Both properties are set before UnixLauncher.start runs.
        System.setProperty("install4j.launcherId", "124");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.install4j.runtime.installer.Application", "launch", "6eff4fbd", getProperties(), args);
    }

    // Launcher settings handed to the install4j runtime, keyed by its numeric option ids.
    private static Properties getProperties() {
        // A fresh Properties object is built on each call.
        Properties p = new Properties();
        p.setProperty("10005", "0");
        p.setProperty("10011", "1");
        p.setProperty("102", "0");
        p.setProperty("104", "0");
        p.setProperty("106", "1");
        p.setProperty("125", "1");
        p.setProperty("148", "0");
        p.setProperty("158", "0");
        p.setProperty("162", "1");
        p.setProperty("164", "1");
        p.setProperty("169", "0");
        p.setProperty("executablePath", "deploy/deploy");

        return p;
    }
}
