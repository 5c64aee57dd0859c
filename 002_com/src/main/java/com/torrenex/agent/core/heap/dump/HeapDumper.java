package com.torrenex.agent.core.heap.dump;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.torrenex.agent.base.PlatformMxBeanHeapDumper;
import com.torrenex.agent.core.util.log.ErrorHandler;

import java.lang.management.ManagementFactory;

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
}
