/*
 * Starts the install4j runtime on Unix: main records a launcher id and turns SWT off as system
 * properties, then hands UnixLauncher.start an application class name, a mode, an id string, a
 * freshly built property set and the command-line arguments.
 */
package install4j;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class App1042544192Id406 {

  /**
   * Private, so the class is used only through its static main.
   */
  private App1042544192Id406() {
  }

  public static void main(String[] args) {
    System.setProperty("install4j.launcherId", "406");
    System.setProperty("install4j.swt", "false");
    UnixLauncher.start("com.install4j.runtime.installer.Application", "launch", "cf303eb9", getProperties(), args);
  }

  // Launcher settings handed to the install4j runtime, keyed by its numeric option ids.
  private static Properties getProperties() {
    Properties properties = new Properties();
    properties.setProperty("10005", "0");
    properties.setProperty("10011", "1");
    properties.setProperty("102", "0");
    properties.setProperty("104", "0");
    properties.setProperty("106", "1");
    properties.setProperty("125", "1");
    properties.setProperty("148", "0");
    properties.setProperty("158", "0");
    properties.setProperty("162", "1");
    properties.setProperty("164", "1");
    properties.setProperty("169", "0");
    // The only key that is not a numeric option id.
    properties.setProperty("executablePath", "configure");

    return properties;
  }
}
