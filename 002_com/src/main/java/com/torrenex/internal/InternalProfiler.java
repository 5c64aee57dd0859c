/*
 * Lets the server profile itself. Sampling, heap dumps and thread dumps each run as a task on one
 * lazily created single-thread executor. Each task writes a new numbered file into the given
 * directory and hands it to a listener. checkRequests polls the base directory for request files
 * named by fixed prefixes, deletes each one it acts on, and then either starts the matching job or
 * switches the agent-sampling flag that isAgentSamplingEnabled reports. Sampling and thread dumps
 * first set up the agent and native libraries through initialize. Job and polling errors are
 * logged, not thrown.
 */
package com.torrenex.internal;

import com.install4j.api.Util;
import com.lib.common.io.FileUtils;
import com.torrenex.server.core.ServerContext;
import com.torrenex.agent.core.AgentLibraries;
import com.torrenex.agent.core.heap.dump.HeapDumper;
import com.torrenex.agent.core.util.log.ErrorHandler;
import com.torrenex.agent.profiling.NativeBindings;
import com.torrenex.agent.profiling.ThreadDumper;
import com.torrenex.agent.profiling.SamplingRunner;
import com.torrenex.agent.sampling.SamplingConfig;
import com.torrenex.agent.util.NamedThreadFactory;
import com.torrenex.common.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InternalProfiler {

	public static interface ProfileListener {

		public void onComplete(File file);
	}

	private static final String SAMPLE_SERVER_PREFIX = "sample_server";
	private static final String HEAP_SERVER_PREFIX = "heap_server";
	private static final String THREAD_SERVER_PREFIX = "thread_server";
	private static final String SAMPLE_AGENT_ON_PREFIX = "sample_agent_on";
	private static final String SAMPLE_AGENT_OFF_PREFIX = "sample_agent_off";
	/**
	 * Read and set only inside the synchronized initialize.
	 */
	private static boolean initialized = false;
	/**
	 * Volatile so a change made by checkRequests is seen by readers on other threads.
	 */
	private static volatile boolean agentSamplingEnabled;
	/**
	 * Created by the first submit, under the class lock.
	 */
	private static ExecutorService executor;

	public static void startSampling(final int seconds,
			final File directory, final ProfileListener listener) throws IOException {
		submit(new Runnable() {

			@Override
			public void run() {
				try {
					initialize();
					// Samples for the requested seconds, including thread and monitor data.
					SamplingConfig sampler = new SamplingConfig(seconds, true);
					sampler.setIncludeThreads(true);
					sampler.setIncludeMonitors(true);
					File samplerFile = SamplingRunner.start(sampler).get();
					// Copies the sampler's output to a free numbered .jps name in the target
					// directory, then deletes the sampler's own file.
					File file = nextFreeFile(directory, ".jps");
					FileUtils.copy(samplerFile, file);
					samplerFile.delete();
					listener.onComplete(file);
				} catch (Throwable e) {
					ServerContext.internalLogger.error("during internal sampling",
							e);
				}
			}

		});
	}

	/**
	 * Returns the first of torrenex1, torrenex2, ... with the given suffix that does not exist yet;
	 * the file is not created here.
	 */
	private static File nextFreeFile(File directory, String suffix) {
		// Probes the names in order; with torrenex1.hprof and torrenex2.hprof present it returns
		// torrenex3.hprof. Jobs run one at a time on the single executor thread, so two jobs never
		// pick the same free name before either writes it.
		for (int i = 1;; i++) {
			File file = new File(directory, "torrenex" + i + suffix);
			if (!file.exists()) {
				return file;
			}
		}
	}

	/**
	 * Synchronized so concurrent first calls create only one executor, and all jobs then run one
	 * after another on its thread.
	 */
	private static synchronized void submit(Runnable runnable) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(
					"internal_profiler", false, Thread.NORM_PRIORITY));
		}
		executor.submit(runnable);
	}

	private static synchronized void initialize() {
		if (!initialized) {
			// Loads the agent libraries from agent/lib under the server base directory. On Windows
			// it also installs the native bindings from their default path.
			AgentLibraries.init(new File(ServerConfig.getBaseDirectory(), "agent/lib"));
			if (Util.isWindows()) {
				NativeBindings.install(NativeBindings.defaultPath());
				try {
					// a failure to load the runtime library is ignored
					System.loadLibrary("msvcr71");
				} catch (Throwable t) {
				}
			}
		}
		initialized = true;
	}

	public static void dumpHeap(final File directory,
			final ProfileListener listener) {
		submit(new Runnable() {

			@Override
			public void run() {
				File file = nextFreeFile(directory, ".hprof");
				try {
					// Dumper errors are logged through the handler. The listener is called only if
					// dump returns without throwing.
					HeapDumper.dump(new ErrorHandler() {
						@Override
						public void onError(String message) {
							ServerContext.internalLogger.error(message);
						}
					}, file.getAbsolutePath(), true);
					listener.onComplete(file);
				} catch (Exception e) {
					ServerContext.internalLogger.error("during internal heap dump", e);
				}
			}

		});
	}

	public static void dumpThreads(final File directory,
			final ProfileListener listener) {
		submit(new Runnable() {

			@Override
			public void run() {
				initialize();
				try {
					ThreadDumper.Output dump = ThreadDumper.dump();
					File file = nextFreeFile(directory, ".txt");
					// Mode rw creates the file, and the finally block closes it even when the
					// write fails.
					RandomAccessFile out = new RandomAccessFile(file, "rw");
					try {
						out.write(dump.toByteArray());
					} finally {
						out.close();
					}
					listener.onComplete(file);
				} catch (Throwable e) {
					ServerContext.internalLogger.error("during internal thread dump",
							e);
				}
			}

		});
	}

	/**
	 * Each regular file in the base directory is tested against the prefixes with startsWith, so
	 * any suffix still triggers the request. Output goes to the profile subdirectory.
	 */
	public static void checkRequests() {
		try {
			File requestDir = ServerConfig.getBaseDirectory();
			File[] files = requestDir.listFiles();
			if (files != null) {
				for (File file : files) {
					String name = file.getName();
					if (file.isFile()) {
						if (name.startsWith(SAMPLE_SERVER_PREFIX)) {
							// Defaults to 180 seconds. sample_server_60 gives 60, while
							// sample_server_abc fails to parse and keeps 180.
							int seconds = 180;
							if (name.startsWith(SAMPLE_SERVER_PREFIX + "_")) {
								String secondString = name
										.substring(SAMPLE_SERVER_PREFIX
												.length() + 1);
								try {
									seconds = Integer.parseInt(secondString);
								} catch (Throwable t1) {
								}
							}
							// Consumes the request file so a later poll does not act on it again.
							file.delete();
							ServerContext.internalLogger.info("internal sampling for "
									+ seconds + " seconds");
							startSampling(seconds, profileDirectory(requestDir),
									new ProfileListener() {

										@Override
										public void onComplete(File file) {
											ServerContext.internalLogger
													.info("finished internal sampling: "
															+ file
																	.getAbsolutePath());
										}
									});
						} else if (name.startsWith(HEAP_SERVER_PREFIX)) {
							file.delete();
							dumpHeap(profileDirectory(requestDir),
									new ProfileListener() {

										@Override
										public void onComplete(File file) {
										}
									});
						} else if (name.startsWith(THREAD_SERVER_PREFIX)) {
							file.delete();
							dumpThreads(profileDirectory(requestDir),
									new ProfileListener() {

										@Override
										public void onComplete(File file) {
											ServerContext.internalLogger
													.info("internal thread dump: "
															+ file
																	.getAbsolutePath());
										}
									});
						} else if (name.startsWith(SAMPLE_AGENT_ON_PREFIX)) {
							file.delete();
							ServerContext.internalLogger
									.info("switch on internal agent sampling");
							agentSamplingEnabled = true;
						} else if (name.startsWith(SAMPLE_AGENT_OFF_PREFIX)) {
							file.delete();
							ServerContext.internalLogger
									.info("switch off internal agent sampling");
							agentSamplingEnabled = false;
						}
					}
				}
			}
		} catch (Throwable t) {
			ServerContext.internalLogger.error(
					"during internal sampling check", t);
		}
	}

	public static boolean isAgentSamplingEnabled() {
		return agentSamplingEnabled;
	}

	/**
	 * Creates the profile directory under the parent if it is missing and returns it either way.
	 */
	private static File profileDirectory(File parent) {
		File dir = new File(parent, "profile");
		dir.mkdirs();
		return dir;
	}
}
