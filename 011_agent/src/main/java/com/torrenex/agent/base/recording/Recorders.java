package com.torrenex.agent.base.recording;

/**
 * The current recorder; none until one is set.
 */
public class Recorders {

	private static volatile Recorder recorder;

	public static Recorder getRecorder() {
		return recorder;
	}

	public static void setRecorder(Recorder recorder) {
		Recorders.recorder = recorder;
	}
}
