/*
 * Locates an external profiler's native library on disk and, on detach, shuts down this agent's
 * own instrumentation before loading that library into the JVM on a chosen port. configure records
 * the lib and boot directories and the option string, then searches an explicitly configured
 * directory, followed by prefixed, versioned subdirectories of the boot and lib directories,
 * newest first. The first hit is kept in jarFile, and later searches do nothing. One shared
 * instance holds this state behind synchronized methods, and a static listener is told the port
 * after a successful load.
 */
package com.torrenex.agent.integration;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.AgentLog;
import com.torrenex.agent.TransactionSessionRecorder;
import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.NativeLibraries;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.callee.SystemCallee;
import com.torrenex.agent.transport.ProtocolIO;
import com.torrenex.agent.instrument.ClassRegistrar;
import com.torrenex.agent.request.AttachPortSource;
import com.torrenex.agent.result.ProfilerConfig;
import com.torrenex.agent.runtime.RuntimeReset;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JProfilerIntegration {
    
    private static final String PREFIX = "jprofiler";
    private static JProfilerIntegration INSTANCE = new JProfilerIntegration();
    private String options = "";
    /**
     * The located native library file, not a jar despite the name; null until a search succeeds.
     */
    private File jarFile;
    private File libDir;
    private File bootDir;
    private String jarName;
    private String altJarName;

    /**
     * Volatile so that detach sees the latest listener; may be null.
     */
    private static volatile PortListener listener;
    
    public static void setListener(PortListener listener) {
        JProfilerIntegration.listener = listener;
    }
    
    public static JProfilerIntegration getInstance() {
        return INSTANCE;
    }

    public synchronized void configure(File libDir, File bootDir) {
        this.libDir = libDir;
        this.bootDir = bootDir;
        // Example: configured "a=1;b=2" becomes "a=1,b=2".
        this.options = AgentConfig.getOption("jprofilerOptions", options).replace(';', ',');
        jarName = libraryPath(true);
        altJarName = libraryPath(false);
        String dirName = AgentConfig.findOption(PREFIX);
        if (dirName != null) {
            checkInstallDir(dirName);
        }
        // Each search runs only while nothing has been found, so the explicit directory wins over
        // boot, and boot wins over lib.
        findInstallation(bootDir);
        findInstallation(libDir);
    }
    
    /**
     * Builds bin/<platform name>/<library file name>; the flag picks one of two platform name
     * forms, giving the primary and the alternative candidate.
     */
    private String libraryPath(boolean b) {
        return "bin" + File.separator + NativeLibraries.getPlatformName(b) + File.separator + NativeLibraries.getNativeLibraryFileName("jprofilerti");
    }
    
    /**
     * Needs configure to have set both directories. Searches again, so a library installed after
     * configure is picked up, and falls back to absolute paths when canonicalizing fails.
     */
    public synchronized ProfilerConfig buildInstallationInfo() {
        findInstallation(bootDir);
        findInstallation(libDir);
        try {
            return new ProfilerConfig(jarFile != null, libDir.getCanonicalPath(), bootDir.getCanonicalPath());
        } catch (IOException e) {
            return new ProfilerConfig(jarFile != null, libDir.getAbsolutePath(), bootDir.getAbsolutePath());
        }
    }

    private void findInstallation(File reference) {
        if (jarFile == null) {
            List<JProfilerInstallation> installations = listInstallations(reference);
            for (JProfilerInstallation installation : installations) {
                if (checkInstallDir(installation.dir.getAbsolutePath())) {
                    break;
                }
            }
        }
    }

    /**
     * Prefers the primary candidate over the alternative one; a hit is stored in jarFile and
     * returns true.
     */
    private boolean checkInstallDir(String dirStr) {
        File jar = new File(dirStr, jarName);
        if (jar.isFile()) {
            jarFile = jar;
            return true;
        } else {
            final File altJar = new File(dirStr, altJarName);
            if (altJar.isFile()) {
                jarFile = altJar;
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps prefixed subdirectories with a positive major version, sorted highest version first;
     * listFiles returns null when reference is not a readable directory, which gives an empty
     * list.
     */
    private static List<JProfilerInstallation> listInstallations(File reference) {
        File[] children = reference.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (f.isDirectory() && f.getName().startsWith(PREFIX)) {
                    return true;
                }
                return false;
            }
        });
        if (children != null) {
            List<JProfilerInstallation> installations = new ArrayList<JProfilerInstallation>();
            for (File child : children) {
                JProfilerInstallation installation = new JProfilerInstallation(child);
                if (installation.isValid()) {
                    installations.add(installation);
                }
            }
            Collections.sort(installations);
            return installations;
        }
        return Collections.emptyList();
    }
    
    private static class JProfilerInstallation implements Comparable {
        private final File dir;
        private final int[] version = new int[3];

        /**
         * Parses up to three dot-separated numbers after the prefix, and missing parts stay 0. A
         * non-numeric part stays 0, except the third, whose leading digits are kept. Examples:
         * suffix "12" gives [12,0,0], "11.1.4b" gives [11,1,4], and "11x.2" gives a major of 0,
         * which isValid rejects.
         */
        public JProfilerInstallation(File dir) {
            this.dir = dir;
            String name = dir.getName();
            if (name.length() == PREFIX.length()) {
                // an unversioned directory sorts first
                version[0] = 100000;
            } else {
                String[] split = name.substring(PREFIX.length()).split("\\.");
                for (int j=0; j < split.length && j < version.length; j++) {
                    String token = split[j];
                    try {
                        version[j] = Integer.parseInt(token);
                    } catch (Throwable ex) {
                        if (j == version.length - 1) {
                            try {
                                for (int i=0; i < token.length(); i++) {
                                    if (token.charAt(i) < '0' || token.charAt(i) > '9') {
                                            token = token.substring(0, i);
                                            break;
                                        }
                                    }
                                version[j] = Integer.parseInt(token);
                            } catch (Throwable ex2) {
                            }
                        }
                    }
                }
            }
        }
        
        public boolean isValid() {
            return version[0] > 0;
        }

        @Override
        public String toString() {
            return "JProfilerInstallation{" + "directory=" + dir + ", version=" + Arrays.toString(version) + '}';
        }

        /**
         * Subtracts this version from the other, part by part, so sorting puts higher versions
         * first; [12,0,0] sorts before [11,1,4].
         */
        public int compareVersion(@NotNull JProfilerInstallation o) {
            int c = o.version[0] - version[0];
            if (c == 0) {
                c = o.version[1] - version[1];
                if (c == 0) {
                    c = o.version[2] - version[2];
                }
            }
            return c;
        }

        @Override
        public int compareTo(@NotNull Object o) {
            return compareVersion((JProfilerInstallation) o);
        }
    }

    /**
     * Returns 0 with no side effects when no library was found. Otherwise it stops probe
     * recording, shuts down probe instrumentation, resets the runtime, shuts down the transaction
     * recorder and detaches class registration, in that order. These stay shut down even when no
     * usable port exists, in which case the non-positive port is returned, and when loading fails,
     * which returns 0.
     */
    public synchronized int detach(AttachPortSource detachOptions) throws MalformedURLException, InvocationTargetException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException {
        if (jarFile == null) {
            return 0;
        }
        TorrenexProbeCallee.setProbeRecording(false);
        AgentLog.info("Detaching for JProfiler");
        AgentLog.info("Using " + jarFile);
        ProbeInstrumentation.shutdown();
        RuntimeReset.reset();
        TransactionSessionRecorder.getInstance().shutdown();
        ClassRegistrar.getInstance().detach();
        int port = detachOptions.getPort();
        if (detachOptions.isAutoPort()) {
            port = ProtocolIO.findFreePort();
        }
        if (port > 0) {
            // Example: options "a=1,b=2" and port 8849 give "a=1,b=2,port=8849"; empty options
            // give just "port=8849".
            String effectiveOptions = options;
            if (!effectiveOptions.isEmpty()) {
                effectiveOptions += ",";
            }
            effectiveOptions += "port=" + port;
            // The connected buffer and the property naming SystemCallee are put in place before
            // the library is loaded.
            Agent.publishConnectionProperty(false);
            SystemCallee.connectedBuffer = Agent.getConnectedBuffer();
            System.setProperty("jprofiler.connectedBufferClass", SystemCallee.class.getName());
            // Passing the library's own directory lets loadAgent add it to java.library.path
            // during the load.
            if (!AgentAttacher.loadAgent(jarFile.getAbsolutePath(), jarFile.getParentFile(), effectiveOptions)) {
                return 0;
            }
            // Read once into a local so that a concurrent setListener cannot change it between the
            // null check and the call.
            PortListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onPort(port);
            }
        }
        return port;
    }

    public static interface PortListener {
        void onPort(int port);
    }
}
