package com.torrenex.agent.base.probe2.recording;

/**
 * Switches of the probe recording: whether the control sampler runs, and where probe failures go.
 */
public class RecorderSupport {

	private static volatile boolean samplingEnabled = true;

	public static boolean isSamplingEnabled() {
		return samplingEnabled;
	}

	public static void setSamplingEnabled(boolean enabled) {
		samplingEnabled = enabled;
	}

	/**
	 * A failure inside a probe is printed and never thrown into the profiled code.
	 */
	public static void report(Throwable t) {
		System.err.println("Agent> Probe error: " + t);
		t.printStackTrace();
	}
}
