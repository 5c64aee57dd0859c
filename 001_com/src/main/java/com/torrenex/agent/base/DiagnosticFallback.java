package com.torrenex.agent.base;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * Heap dumps through the diagnostic MBean of an MBean server that the server factory holds, for a VM whose
 * management factory can't be used.
 */
public class DiagnosticFallback {

	private static final String DIAGNOSTIC_NAME = "com.sun.management:type=HotSpotDiagnostic";

	public static boolean isAvailable(RuntimeSupport helper) {
		return helper.doPrivileged(() -> findServer() != null);
	}

	public static void dumpHeap(RuntimeSupport helper, String fileName, boolean live) throws Exception {
		MBeanServer server = helper.doPrivileged(DiagnosticFallback::findServer);
		if (server == null) {
			throw new UnsupportedOperationException("no diagnostic bean found");
		}
		server.invoke(new ObjectName(DIAGNOSTIC_NAME), "dumpHeap", new Object[] { fileName, live },
				new String[] { String.class.getName(), boolean.class.getName() });
	}

	private static MBeanServer findServer() {
		try {
			ObjectName name = new ObjectName(DIAGNOSTIC_NAME);
			for (MBeanServer server : MBeanServerFactory.findMBeanServer(null)) {
				if (server.isRegistered(name)) {
					return server;
				}
			}
		} catch (Exception e) {
			// no server then
		}
		return null;
	}
}
