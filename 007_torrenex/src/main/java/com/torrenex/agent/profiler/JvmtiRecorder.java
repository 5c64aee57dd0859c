/*
 * Runs JVMTI-based sampling recordings into temporary files on a single executor thread and
 * manages the native-side state they need. recordAsync queues a task that enables JVMTI once by
 * loading the agent through AgentAttach. The task then sends sampling filters when they may have
 * changed and records into a temp file while notifying a listener. Because the executor has one
 * thread and an unbounded queue, recordings and anything passed to submit run one at a time in
 * submission order. Sampling options and a cache of interception method ids are shared with
 * callers on other threads.
 */
package com.torrenex.agent.profiler;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.calltree.EventDispatcher;
import com.torrenex.agent.callee.JvmtiCallee;
import com.torrenex.agent.config.recording.FilterEntry;
import com.torrenex.agent.config.recording.FilterType;
import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.agent.config.recording.SamplingMode;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.request.RecordingRequest;
import com.torrenex.agent.util.NamedThreadFactory;
import com.torrenex.agent.util.FileSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class JvmtiRecorder {
  private static volatile SamplingOptions samplingOptions;
  static {
    samplingOptions = new SamplingOptions().initDefault();
  }
  private static volatile boolean filtersApplied = false;
  private static volatile boolean torrenexFiltersSet = false;
  /**
   * A single worker with an unbounded deque, so submissions are queued rather than rejected until
   * shutdown.
   */
  private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
      new LinkedBlockingDeque<Runnable>(), new NamedThreadFactory("_torrenex_jvmti", false, Thread.MAX_PRIORITY, AgentLog.uncaughtHandler));
  /**
   * Read and written only in enableJvmti, which runs only inside recording tasks on the executor
   * thread.
   */
  private static boolean jvmtiAttempted = false;
  private static boolean jvmtiEnabled = false;
  private static String agentOptions = "";
  private static RecordingListener listener;
  private static ConcurrentHashMap<String, Long> interceptionMethodIds = new ConcurrentHashMap<String, Long>();

  public static void setListener(RecordingListener recordingListener) {
    listener = recordingListener;
  }

  public static interface RecordingListener {
    void onRecordingStart(RecordingRequest request);

    void onRecordingEnd(RecordingRequest request);
  }

  /**
   * Called before another agent takes over. New submissions are rejected, and queued or running
   * recordings get up to 60 minutes to finish. An interrupt ends the wait early and restores the
   * thread's interrupt flag.
   */
  static void shutdown() {
    executor.shutdown();
    AgentLog.info("Waiting for JVMTI recording to terminate");
    try {
      executor.awaitTermination(60, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
    }
    AgentLog.info("Finished waiting for JVMTI recording");
  }

  public static Future<File> recordAsync(final RecordingRequest request) {
    return executor.submit(new Callable<File>() {

      @Override
      public File call() throws Exception {
        // The enable result is cached, so once loading fails every later recording fails here too.
        if (!enableJvmti()) {
          throw new Exception("could not enable JVMTI");
        }
        applyFilters(request);
        // Each recording gets a fresh temp file named perf*.jps; the task returns it through the
        // Future and does not delete it.
        File file = File.createTempFile("perf", ".jps");
        if (listener != null) {
          listener.onRecordingStart(request);
        }
        AgentLog.info("Starting full JVMTI sampling");
        // The duration is converted from seconds to milliseconds, e.g. 30 becomes 30000. If
        // recording throws, onRecordingEnd is skipped and the exception reaches the Future.
        JvmtiCallee.record(request.getDurationSeconds()*1000, request.getInterval(), request.getRecordingOptions(), FileSupport.encodePath(file, true));
        AgentLog.info("Finished full JVMTI sampling");
        if (listener != null) {
          listener.onRecordingEnd(request);
        }
        return file;
      }
    });
  }

  /**
   * Runs on the recording thread, so the task waits behind any queued recordings.
   */
  public static <T> Future<T> submit(Callable<T> task) {
    return executor.submit(task);
  }

  /**
   * Filters are sent to the native side only when they may have changed. Self-profiling restricts
   * sampling to com.torrenex; otherwise the configured sampling options apply. Each branch clears
   * the other's flag, so switching modes always resends.
   */
  private static void applyFilters(RecordingRequest request) {
    if (request.isSelfProfiling()) {
      filtersApplied = false;
      if (!torrenexFiltersSet) {
        torrenexFiltersSet = true;
        JvmtiCallee.setFilters(new String[] { "com.torrenex" }, true, new String[0], true);
      }
    } else {
      torrenexFiltersSet = false;
      if (!filtersApplied) {
        filtersApplied = true;
        // Inclusive mode sends the include packages together with the dispatcher's excluded
        // packages. Otherwise COMPACT filter entries go in the first array and all other types in
        // the second.
        if (samplingOptions.getSamplingMode() == SamplingMode.INCLUSIVE) {
          List<String> classIncludes = new ArrayList<String>();
          for (PackageEntry pe : samplingOptions.getIncludeEntries()) {
            classIncludes.add(pe.getContent());
          }
          JvmtiCallee.setFilters(classIncludes.toArray(new String[classIncludes.size()]), true, EventDispatcher.excludedPackages, false);
        } else {
          List<String> classExcludes = new ArrayList<String>();
          List<String> fullExcludes = new ArrayList<String>();
          for (FilterEntry fe : samplingOptions.getFilterEntries()) {
            if (fe.getFilterType() == FilterType.COMPACT) {
              classExcludes.add(fe.getContent());
            } else {
              fullExcludes.add(fe.getContent());
            }
          }
          JvmtiCallee.setFilters(classExcludes.toArray(new String[classExcludes.size()]), false, fullExcludes.toArray(new String[fullExcludes.size()]),
              false);
        }
      }
    }
  }

  /**
   * Only the first call tries to load the agent, using the agent options set at that moment; later
   * calls return the cached result. On success each NetioClass is registered with parallel arrays
   * of argument data and signatures, or with nulls when it has no arguments.
   */
  private static boolean enableJvmti() {
    if (!jvmtiAttempted) {
      jvmtiAttempted = true;
      AgentLog.info("Enabling JVMTI");
      jvmtiEnabled = AgentAttach.loadAgent(agentOptions, true);
      if (jvmtiEnabled) {
        for (NetioClass netio : NetioClass.getAll()) {
          if (netio.getArguments().isEmpty()) {
            JvmtiCallee.addNetioClass(netio.getClassName(), null, null);
          } else {
            String[] argData = new String[netio.getArguments().size()];
            String[] signatures = new String[netio.getArguments().size()];
            int c = 0;
            for (NetioClass.Argument argInfo : netio.getArguments()) {
              argData[c] = argInfo.getData();
              signatures[c] = argInfo.getSignature();
              c++;
            }
            JvmtiCallee.addNetioClass(netio.getClassName(), argData, signatures);
          }
        }
      }
    }
    return jvmtiEnabled;
  }

  /**
   * The stored value ends up equal to the given options, e.g. "a=1" stays "a=1", or "" for null or
   * empty input. It matters only before the first recording, since the agent is loaded once.
   */
  public static void setAgentOptions(String options) {
    agentOptions = "";
    if (options != null && options.length() > 0) {
      agentOptions += (agentOptions.length() > 0 ? "," : "") + options;
    }
  }

  /**
   * Clearing filtersApplied makes the next recording that is not self-profiling send the new
   * filters.
   */
  public static void setSamplingOptions(SamplingOptions samplingOptions) {
    JvmtiRecorder.samplingOptions = samplingOptions;
    filtersApplied = false;
  }

  /**
   * Null keys share the "<null>" entry. Two threads missing the cache at once may both create ids;
   * putIfAbsent keeps the first stored one and both callers return it.
   */
  public static long getInterceptionMethodId(String key) {
    if (key == null) {
      key = "<null>";
    }
    Long id = interceptionMethodIds.get(key);
    if (id == null) {
      id = JvmtiCallee.createInterceptionMethodId(key);
      Long oldId = interceptionMethodIds.putIfAbsent(key, id);
      if (oldId != null) {
        id = oldId;
      }
    }
    return id;
  }

}
