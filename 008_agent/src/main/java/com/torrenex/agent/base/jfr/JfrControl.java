/*
 * Picks one flight-recorder backend during class initialization and routes each static control
 * call to it. Except for writeRecording, each control call catches any Throwable, prints it and
 * marks the class degraded instead of propagating it. Once degraded, writeRecording emits only an
 * empty header. When no real recorder can be built, a no-op backend stands in, so backend is never
 * null.
 */
package com.torrenex.agent.base.jfr;

import com.torrenex.agent.base.jfr.model.AvailabilityStatus;
import com.torrenex.agent.base.jfr.model.DumpResult;
import com.torrenex.agent.base.util.JavaVersion;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class JfrControl {

	private static final RecorderBackend backend;
	private static final AvailabilityStatus availability;
	/**
	 * Set by any failing control call and never cleared, so a single failure switches
	 * writeRecording to empty output for the life of the class.
	 */
	private static volatile boolean degraded = false;

	static {
		// Checks in order: IBM JVM, then a major version below 17, then whether jdk.jfr.Enabled
		// loads without being initialized. An error thrown while constructing JfrRecorder reaches
		// the outer catch and leaves status at UNAVAILABLE_OTHER, because AVAILABLE is assigned
		// only after construction succeeds.
		AvailabilityStatus status = AvailabilityStatus.UNAVAILABLE_OTHER;
		RecorderBackend recorder = null;
		try {
			if (JavaVersion.isIbm()) {
				status = AvailabilityStatus.UNAVAILABLE_IBM;
			} else if (JavaVersion.majorVersion < 17) {
				status = AvailabilityStatus.UNAVAILABLE_JAVA_BELOW_17;
			} else {
				try {
					Class.forName("jdk.jfr.Enabled", false, JfrControl.class.getClassLoader());
					recorder = new JfrRecorder();
					status = AvailabilityStatus.AVAILABLE;
				} catch (Exception er) {
					status = AvailabilityStatus.UNAVAILABLE_JDK_JFR_MODULE_MISSING;
				}
			}
		} catch (Throwable er) {
			er.printStackTrace();
		}

		if (recorder == null) {
			recorder = new NoOpRecorder();
		}
		backend = recorder;
		availability = status;
	}

	public static void start() {
		try {
			backend.start();
		} catch (Throwable er) {
			er.printStackTrace();
			degraded = true;
		}
	}

	public static void setRecording(boolean enabled) {
		try {
			backend.setRecording(enabled);
		} catch (Throwable er) {
			er.printStackTrace();
			degraded = true;
		}
	}

	public static void setLimit(long bytes) {
		try {
			backend.setLimit(bytes);
		} catch (Throwable er) {
			er.printStackTrace();
			degraded = true;
		}
	}

	public static void writeSnapshot(DataOutputStream out) throws IOException {
		DumpResult result = DumpResult.EMPTY;
		try {
			result = backend.getSnapshot(false);
		} catch (Throwable er) {
			er.printStackTrace();
			degraded = true;
		}
		// This line still runs after a backend failure, writing DumpResult.EMPTY; only errors from
		// the write itself reach the caller.
		result.write(out);
	}

	public static RecorderApi getBackend() {
		return backend;
	}

	/**
	 * Unlike the other control calls, this one catches nothing: backend exceptions reach the
	 * caller and do not set degraded.
	 */
	public static void writeRecording(DataOutputStream out, boolean zip) throws IOException {
		if (degraded) {
			writeEmptyHeader(out, zip);
		} else {
			backend.writeRecording(out, zip);
		}
	}

	public static AvailabilityStatus getAvailability() {
		return availability;
	}

	/**
	 * The no-op backend writes the same placeholder: one false boolean when zip is set, two
	 * otherwise.
	 */
	private static void writeEmptyHeader(DataOutputStream dos, boolean zip) throws IOException {
		if (zip) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(false);
			dos.writeBoolean(false);
		}
	}

	public interface RecorderBackend extends RecorderApi {
		void start();

		void setRecording(boolean enabled);

		void setLimit(long bytes);

		void writeRecording(DataOutputStream out, boolean zip) throws IOException;

		boolean isActive();
	}

	public static class NoOpRecorder implements RecorderBackend {

		@Override
		public void start() {
		}

		@Override
		public void setRecording(boolean enabled) {
		}

		@Override
		public void setLimit(long bytes) {
		}

		@Override
		public boolean isActive() {
			return false;
		}

		@Override
		public DumpResult getSnapshot(boolean stats) {
			return DumpResult.EMPTY;
		}

		@Override
		public void writeRecording(DataOutputStream out, boolean zip) throws IOException {
			writeEmptyHeader(out, zip);
		}
	}
}
