package com.torrenex.agent.profiling;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A thread dump of this VM as text: each thread with its state, the lock it waits for, its full stack and the
 * monitors it holds.
 */
public class ThreadDumper {

	public static class Output extends ByteArrayOutputStream {
	}

	public static Output dump() {
		Output output = new Output();
		PrintStream out = new PrintStream(output, false, StandardCharsets.UTF_8);
		out.println("Thread dump " + new Date());
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
			out.println();
			out.println("\"" + info.getThreadName() + "\" #" + info.getThreadId() + (info.isDaemon() ? " daemon" : "") + " " + info.getThreadState()
					+ (info.getLockInfo() != null ? " on " + info.getLockInfo() : "") + (info.getLockOwnerName() != null ? " owned by \"" + info.getLockOwnerName() + "\"" : ""));
			StackTraceElement[] stack = info.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				out.println("\tat " + stack[i]);
				for (MonitorInfo monitor : info.getLockedMonitors()) {
					if (monitor.getLockedStackDepth() == i) {
						out.println("\t- locked " + monitor);
					}
				}
			}
			for (LockInfo synchronizer : info.getLockedSynchronizers()) {
				out.println("\t- holds " + synchronizer);
			}
		}
		out.flush();
		return output;
	}
}
