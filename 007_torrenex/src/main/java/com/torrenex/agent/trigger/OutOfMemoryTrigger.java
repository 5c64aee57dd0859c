/*
 * Turns the JVM's heap-dump-on-OutOfMemoryError option on or off whenever the trigger is enabled
 * or disabled, by invoking setVMOption on the platform diagnostic MBean. When the version check
 * fails or the call throws, a warning is printed to standard error at most once.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class OutOfMemoryTrigger extends Trigger {
	private static boolean warned = false;

	private static void applyOutOfMemoryTrigger(boolean active) {
		String version = System.getProperty("java.version");
		try {
			// This is a string comparison: "1.8.0" and "11" both sort at or after "1.6", while
			// "1.5.0" sorts before it.
			if (version.compareTo("1.6") >= 0) {
				setHeapDumpOnOutOfMemory(active);
				return;
			}
		} catch (Exception e) {
			// a failure falls through to the warning below
		}
		// The static flag limits the warning to the first failure across all instances.
		if (warned) {
			return;
		}
		System.err.println("JProfiler> **********************************************************");
		System.err.println("JProfiler> WARNING: Could not set the OutOfMemory trigger");
		System.err.println("JProfiler> programmatically. This is only possible on Java 6 VMs or");
		System.err.println("JProfiler> better from Oracle.");
		System.err.println("JProfiler> **********************************************************");
		warned = true;
	}

	private static void setHeapDumpOnOutOfMemory(boolean active) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName diagnostic = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
		// setVMOption takes the option name and its value as two strings, hence the string
		// signature array.
		server.invoke(
				diagnostic,
				"setVMOption", new Object[] { "HeapDumpOnOutOfMemoryError", active ? "true" : "false" },
				new String[] { "java.lang.String", "java.lang.String" });
	}

	public OutOfMemoryTrigger(ConfigNode config) throws IOException {
		super(config);
	}

	@Override
	protected void applyEnabled(boolean active) {
		applyOutOfMemoryTrigger(active);
	}
}
