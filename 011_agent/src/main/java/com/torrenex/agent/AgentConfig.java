package com.torrenex.agent;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The agent's options, given after the agent jar on the command line as comma-separated
 * <code>key=value</code> pairs, e.g. <code>-javaagent:agent/torrenex.jar=name=vm1,group=Demo,keyStore=</code>.
 * Empty entries are skipped; an entry without '=' is a flag set to <code>true</code>.
 */
public class AgentConfig {

    private static final Map<String, String> options = new ConcurrentHashMap<String, String>();

    /**
     * Parses the option string of the agent jar; <code>null</code> (no options) is allowed.
     * 
     * @param optionString the text after '=' in the -javaagent parameter, may be <code>null</code>.
     */
    public static void init(@Nullable String optionString) {
        options.clear();
        if (optionString == null) {
            return;
        }
        for (String entry : optionString.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int pos = entry.indexOf('=');
            if (pos == -1) {
                options.put(entry, "true");
            } else {
                options.put(entry.substring(0, pos).trim(), entry.substring(pos + 1).trim());
            }
        }
    }

    /**
     * @return the value of the option, or <code>null</code> if it was not given.
     */
    @Nullable
    public static String findOption(String name) {
        return options.get(name);
    }

    /**
     * @return the value of the option, or the default if it was not given.
     */
    public static String getOption(String name, String defaultValue) {
        String value = options.get(name);
        return value != null ? value : defaultValue;
    }

    @Nullable
    public static String getProperty(String name) {
        return findOption(name);
    }

    public static String getProperty(String name, String defaultValue) {
        return getOption(name, defaultValue);
    }

    /**
     * @return the option as a number, or the default if it was not given or is no number.
     */
    public static int getInt(String name, int defaultValue) {
        String value = options.get(name);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // fall back to the default
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        String value = options.get(name);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    /**
     * @return <code>true</code> if the flag was given, alone or as <code>name=true</code>.
     */
    public static boolean getFlag(String name) {
        return getBoolean(name, false);
    }

    /**
     * The root the agent's classes are loaded from: the agent jar, or the class directory when the
     * agent runs from classes.
     * 
     * @return the root, or <code>null</code> if it cannot be determined.
     */
    @Nullable
    public static File getLoaderRoot() {
        CodeSource codeSource = AgentConfig.class.getProtectionDomain().getCodeSource();
        try {
            if (codeSource == null || codeSource.getLocation() == null) {
                // Classes on the boot class path have none: the jar that this class is read from.
                URL url = AgentConfig.class.getResource("AgentConfig.class");
                return url != null && "jar".equals(url.getProtocol()) ? new File(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()) : null;
            }
            return new File(codeSource.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException | IOException e) {
            return null;
        }
    }
}
