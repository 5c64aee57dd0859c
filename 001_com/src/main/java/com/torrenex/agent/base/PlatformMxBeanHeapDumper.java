/*
 * Dumps the heap through the platform diagnostic MXBean, choosing the OpenJ9 or HotSpot bean by VM
 * vendor. When no bean is found it falls back to DiagnosticFallback or to the superclass's
 * internal-class route. isHotSpotAvailable performs discovery on its first call and caches the
 * outcome in fields that dumpHeap then reads. Both methods are synchronized on the instance, so
 * discovery and dumping never interleave.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.probe.ProbeLog;
import com.torrenex.agent.base.util.JavaVersion;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Collection;

public class PlatformMxBeanHeapDumper extends HotSpotHeapDumper {
	private static final String DIAGNOSTIC_BEAN_NAME = JavaVersion.isIbm() ? "OpenJ9DiagnosticsMXBean" : "HotSpotDiagnosticMXBean";
	private Class<?> diagnosticBean;
	private Method platformBeanMethod;
	private boolean initialized;
	private boolean useFallback;

	@Override
	public synchronized boolean isHotSpotAvailable() {
		if (!initialized) {
			// Set before the lookups, so discovery runs once even if it throws; later calls only
			// evaluate the final expression.
			initialized = true;
			try {
				Class<ManagementFactory> managementFactory;
				try {
					managementFactory = ManagementFactory.class;
				}
				catch (Throwable e) {
					if (ProbeLog.isTracing()) {
						useFallback = DiagnosticFallback.isAvailable(this);
						return useFallback;
					}
					throw e;
				}
				platformBeanMethod = managementFactory.getMethod("getPlatformMXBean", Class.class);
				Method getInterfaces = managementFactory.getMethod("getPlatformManagementInterfaces");
				@SuppressWarnings("unchecked")
				Collection<Class<?>> interfaceClasses = (Collection<Class<?>>) getInterfaces.invoke(null);
				for (Class<?> interfaceClass : interfaceClasses) {
					// Matches by name suffix, for example an interface whose name ends in
					// HotSpotDiagnosticMXBean on a non-IBM VM.
					if (interfaceClass.getName().endsWith(DIAGNOSTIC_BEAN_NAME)) {
						diagnosticBean = interfaceClass;
						return true;
					}
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return (diagnosticBean != null && platformBeanMethod != null) || useFallback || super.isHotSpotAvailable();
	}

	@Override
	public synchronized void dumpHeap(String fileName, boolean live) throws Exception {
		if (!isHotSpotAvailable()) {
			throw new UnsupportedOperationException("no diagnostic bean found");
		}
		if (useFallback) {
			DiagnosticFallback.dumpHeap(this, fileName, live);
		}
		else if (diagnosticBean != null && platformBeanMethod != null) {
			Object bean = platformBeanMethod.invoke(null, diagnosticBean);
			if (JavaVersion.isIbm()) {
				// The OpenJ9 bean takes a dump type and a file name, so the live flag is not used
				// on IBM VMs.
				diagnosticBean.getMethod("triggerDumpToFile", String.class, String.class).invoke(bean, "heap", fileName);
			}
			else {
				diagnosticBean.getMethod("dumpHeap", String.class, boolean.class).invoke(bean, fileName, live);
			}
		}
		else {
			super.dumpHeap(fileName, live);
		}
	}
}
