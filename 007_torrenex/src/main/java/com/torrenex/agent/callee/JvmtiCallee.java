package com.torrenex.agent.callee;

import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.marker.NativeBinding;

/**
 * The native methods of the agent's own JVMTI library (loaded by AgentAttach.loadAgent), which samples
 * threads into a snapshot file, and what the library calls back.
 */
@NativeBinding
public class JvmtiCallee {

	/**
	 * A thread's transactions as the sampling attributes its samples to them.
	 */
	public interface JvmtiThreadManager {
		/**
		 * The transactions of the thread changed; the ids are computed anew.
		 */
		void initSamplingState();

		/**
		 * The count, then the ids of the sampled transactions running on the thread; null for none.
		 */
		long[] getSamplingTransactionIds();
	}

	/**
	 * Called back by the library for a sampled thread.
	 */
	public static JvmtiThreadManager getThreadManager(Thread thread) {
		return AgentRegistry.getInstance().findThreadTracker(thread);
	}

	/**
	 * Samples for the time at the interval (milliseconds) with the recording options, and writes the
	 * snapshot to the path (UTF-8 bytes).
	 */
	public static native void record(int millis, int interval, int recordingOptions, byte[] path);

	/**
	 * The packages that sampling keeps (include) or compacts, and those it leaves out entirely.
	 */
	public static native void setFilters(String[] classes, boolean include, String[] fullExcludes, boolean selfProfiling);

	/**
	 * A class whose methods do network I/O, with the arguments that describe a call.
	 */
	public static native void addNetioClass(String className, String[] argData, String[] signatures);

	/**
	 * Ties the thread to the transaction recorder of the transaction agent, so that the library's
	 * samples of the thread go to its transactions; current tells that the thread is the calling one.
	 */
	public static native void associateThread(Thread thread, boolean current, Object recorder);

	/**
	 * The id of a synthetic method that stands for a transaction in call trees.
	 */
	public static native long createInterceptionMethodId(String name);
}
