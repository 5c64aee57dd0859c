/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.api.windows;

import java.util.Properties;

public class WinEnvVars {

    /**
     * The environment variables of this process.
     */
    public static Properties getenv() {
        Properties properties = new Properties();
        properties.putAll(System.getenv());
        return properties;
    }
}
