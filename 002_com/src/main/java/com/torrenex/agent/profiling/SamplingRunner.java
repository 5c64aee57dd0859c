package com.torrenex.agent.profiling;

import com.torrenex.agent.sampling.SamplingConfig;
import com.torrenex.agent.util.NamedThreadFactory;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A sampling run of this VM by the native agent library that AgentLibraries loads: CPU recording (with the
 * threads' and monitors' recordings if asked for) for the configured time, then a snapshot file. The agent's
 * native controller (com.torrenex.agent.base.AgentController, whose native methods the library binds) is
 * reached by name, as the agent's classes come with the library; without it the run fails.
 */
public class SamplingRunner {

	private static final String CONTROLLER = "com.torrenex.agent.base.AgentController";

	/**
	 * Starts the run on a thread of its own; the future gives the snapshot file.
	 */
	public static Future<File> start(final SamplingConfig config) {
		FutureTask<File> run = new FutureTask<File>(() -> sample(config));
		new NamedThreadFactory("sampling", true, Thread.NORM_PRIORITY).newThread(run).start();
		return run;
	}

	private static File sample(SamplingConfig config) throws Exception {
		Class<?> controller = Class.forName(CONTROLLER);
		controller.getMethod("startCPURecording", boolean.class).invoke(null, config.isClearData());
		if (config.isIncludeThreads()) {
			controller.getMethod("startThreadProfiling").invoke(null);
		}
		if (config.isIncludeMonitors()) {
			controller.getMethod("startMonitorRecording").invoke(null);
		}
		try {
			Thread.sleep(config.getSeconds() * 1000L);
		} finally {
			controller.getMethod("stopCPURecording").invoke(null);
			if (config.isIncludeThreads()) {
				controller.getMethod("stopThreadProfiling").invoke(null);
			}
			if (config.isIncludeMonitors()) {
				controller.getMethod("stopMonitorRecording").invoke(null);
			}
		}
		File file = File.createTempFile("sampling", ".jps");
		return (File)controller.getMethod("saveSnapshot", File.class, boolean.class).invoke(null, file, true);
	}
}
