/*
 * Locates a native profiler agent library in configured or conventional directories and, on
 * request, hands the JVM over to it. A singleton keeps the options and the chosen library. init
 * sets the search directories and runs the first search, and createConfig repeats the search and
 * reports the result. startProfiling stops this agent's own recording and instrumentation, then
 * loads the library with a port option. Once a library has been found it is never replaced.
 */
package com.torrenex.agent.profiler;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.AgentLog;
import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.transport.ProtocolIO;
import com.torrenex.agent.callee.TransactionProbeCallee;
import com.torrenex.agent.callee.SystemCallee;
import com.torrenex.agent.core.AgentControl;
import com.torrenex.agent.base.NativeLibraries;
import com.torrenex.agent.instrument.ClassRegistrar;
import com.torrenex.agent.request.AttachPortSource;
import com.torrenex.agent.result.ProfilerConfig;
import com.torrenex.agent.result.TelemetryResult;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Comparator;

public class JProfilerLauncher {
  private static final String JPROFILER_NAME = "jprofiler";
  private static JProfilerLauncher INSTANCE = new JProfilerLauncher();
  /**
   * Comma-separated options for the loaded library; init reads them from the jprofilerOptions
   * property with ';' turned into ','.
   */
  private String jprofilerOptions = "";
  private File agentLib;
  private File primaryDir;
  private File secondaryDir;
  String agentLibPath;

  public static interface PortListener {
    void onPortOpened(int port);
  }

  private static volatile PortListener listener;

  public static void setListener(PortListener portListener) {
    listener = portListener;
  }

  public static JProfilerLauncher getInstance() {
    return INSTANCE;
  }

  public synchronized void init(File primary, File secondary) {
    primaryDir = primary;
    secondaryDir = secondary;
    jprofilerOptions = AgentConfig.getProperty("jprofilerOptions", jprofilerOptions).replace(';', ',');
    // Path of the library relative to a candidate directory: bin, then the platform name, then the
    // native file name for "jprofilerti".
    agentLibPath = "bin" + File.separator + NativeLibraries.getPlatformName(true) + File.separator + NativeLibraries.getNativeLibraryFileName("jprofilerti");
    final String jprofilerHome = AgentConfig.getProperty("jprofiler");
    if (jprofilerHome != null) {
      File lib = new File(jprofilerHome, agentLibPath);
      if (lib.isFile()) {
        agentLib = lib;
      }
    }
    // Because findAgentLib never overwrites a found library, the search order decides precedence:
    // the explicit jprofiler property first, then the secondary directory, then the primary one.
    findAgentLib(secondaryDir, agentLibPath);
    findAgentLib(primaryDir, agentLibPath);
  }

  /**
   * Requires init to have set both directories. Rescans so that a library installed after init is
   * picked up, and reports canonical paths, falling back to absolute ones when canonicalization
   * fails.
   */
  public synchronized ProfilerConfig createConfig() {
    findAgentLib(secondaryDir, agentLibPath);
    findAgentLib(primaryDir, agentLibPath);
    try {
      return new ProfilerConfig(agentLib != null, primaryDir.getCanonicalPath(), secondaryDir.getCanonicalPath());
    } catch (IOException e) {
      return new ProfilerConfig(agentLib != null, primaryDir.getAbsolutePath(), secondaryDir.getAbsolutePath());
    }
  }

  private void findAgentLib(File dir, String libPath) {
    if (agentLib == null) {
      File[] dirs = listJprofilerDirs(dir);
      // Candidates arrive highest version first, so the newest directory holding the library wins.
      for (int i=0; i<dirs.length; i++) {
        if (agentLib == null) {
          File file = new File(dirs[i], libPath);
          if (file.isFile()) {
            agentLib = file;
          }
        }
      }
    }
  }

  /**
   * Accepts subdirectories named exactly "jprofiler" or "jprofiler" followed by an integer, e.g.
   * "jprofiler12"; a name like "jprofiler-old" fails the parse and is rejected. listFiles returns
   * null for a missing or unreadable directory, which becomes an empty array.
   */
  private static File[] listJprofilerDirs(File dir) {
    File[] dirs = dir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        if (file.isDirectory()) {
          String name = file.getName();
          if (name.startsWith(JPROFILER_NAME)) {
            if (name.length() == JPROFILER_NAME.length()) {
              return true;
            }
            try {
              Integer.parseInt(name.substring(JPROFILER_NAME.length()));
              return true;
            } catch (Throwable e) {
              return false;
            }
          }
        }
        return false;
      }
    });
    if (dirs != null) {
      // highest version number first
      Arrays.sort(dirs, new Comparator<File>() {

        @Override
        public int compare(File dir2, File dir1) {
          int v1 = 0;
          try {
            String vstr = dir1.getName().substring(JPROFILER_NAME.length());
            v1 = Integer.parseInt(vstr);
          } catch (Exception e) {
          }
          int v2 = 0;
          try {
            String vstr = dir2.getName().substring(JPROFILER_NAME.length());
            v2 = Integer.parseInt(vstr);
          } catch (Exception e) {
          }
          return v1 - v2;
        }
      });
      return dirs;
    } else {
      return new File[0];
    }
  }

  public synchronized int startProfiling(AttachPortSource portSource)
      throws MalformedURLException, InvocationTargetException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException {
    // Returns 0 without side effects when no library was found; callers see the same 0 for a
    // failed load.
    if (agentLib == null) {
      return 0;
    }
    // Before loading, this agent's probes, JVMTI recording, telemetry, registry and class
    // registrar are stopped or detached in this order. The JVMTI shutdown waits for queued
    // recordings.
    TransactionProbeCallee.setProbeRecording(false);
    AgentLog.info("Detaching for JProfiler");
    AgentLog.info("Using " + agentLib);
    JvmtiRecorder.shutdown();
    TelemetryResult.getInstance().stop();
    AgentRegistry.getInstance().detach();
    ClassRegistrar.getInstance().detach();
    int port = portSource.getPort();
    if (portSource.isAutoPort()) {
      port = ProtocolIO.findFreePort();
    }
    // A non-positive port skips loading and is returned unchanged. Otherwise the options gain the
    // port: "a=1" and 8849 give "a=1,port=8849", and with no configured options the result is just
    // "port=8849".
    if (port > 0) {
      String options = jprofilerOptions;
      if (options.length() > 0) {
        options += ",";
      }
      options += "port=" + port;
      AgentControl.publishConnectedProperty(false);
      // The connected buffer is handed over through a static field on SystemCallee, and that
      // class's name is published as a system property before the library loads.
      SystemCallee.connectedBuffer = AgentControl.getConnectedBuffer();
      System.setProperty("jprofiler.connectedBufferClass", SystemCallee.class.getName());
      // Loads into this process with the library's own directory temporarily on the library path;
      // a failed load returns 0 and the listener is not told.
      if (!AgentAttach.attachAndLoad(agentLib.getAbsolutePath(), agentLib.getParentFile(), options, true)) {
        return 0;
      }
      PortListener l = listener;
      if (l != null) {
        l.onPortOpened(port);
      }
    }
    return port;
  }

}
