package com.torrenex.agent.core.heap.dump;

import com.torrenex.agent.base.PlatformMxBeanHeapDumper;
import com.torrenex.agent.core.util.log.ErrorHandler;

/**
 * Dumps the heap of this VM in HPROF format through the platform's diagnostic bean, which the agent's
 * heap dumper finds.
 */
public class HeapDumper {

	private static final PlatformMxBeanHeapDumper dumper = new PlatformMxBeanHeapDumper();

	/**
	 * A failure is told to the error handler.
	 *
	 * @param live whether only reachable objects are dumped
	 */
	public static void dump(ErrorHandler errorHandler, String path, boolean live) {
		try {
			dumper.dumpHeap(path, live);
		} catch (Exception e) {
			errorHandler.onError("could not dump the heap to " + path + ": " + e);
		}
	}

	/**
	 * Whether this VM has the diagnostic bean that dumps the heap.
	 */
	public static boolean isAvailable() {
		return dumper.isHotSpotAvailable();
	}

	/**
	 * Dumps the heap to a new file; live dumps only reachable objects after a full GC.
	 */
	public static void dump(String path, boolean live) throws Exception {
		dumper.dumpHeap(path, live);
	}
}
