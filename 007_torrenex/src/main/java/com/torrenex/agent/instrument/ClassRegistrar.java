package com.torrenex.agent.instrument;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.result.TelemetryResult;
import com.torrenex.annotation.Telemetry;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Type;

/**
 * Registers what the classes of the monitored program offer the agent once they are loaded: their static
 * methods annotated as telemetries become custom telemetries. A class is found while it is read, and
 * registered when it has been defined.
 */
public class ClassRegistrar {

	private static final ClassRegistrar instance = new ClassRegistrar();

	private final List<Pending> pending = new ArrayList<Pending>();
	private volatile Instrumentation instrumentation;
	private volatile boolean detached;

	public static ClassRegistrar getInstance() {
		return instance;
	}

	void setInstrumentation(Instrumentation instrumentation) {
		this.instrumentation = instrumentation;
	}

	/**
	 * A class being read with its telemetry methods.
	 */
	public synchronized void addPending(ClassLoader loader, String internalName, Map<InterceptionMethod, Telemetry> telemetries) {
		if (!detached) {
			pending.add(new Pending(loader, internalName.replace('/', '.'), telemetries));
		}
	}

	/**
	 * Registers the pending classes that have been defined since.
	 */
	public void registerPending() {
		List<Pending> found = new ArrayList<Pending>();
		List<Class<?>> classes = new ArrayList<Class<?>>();
		synchronized (this) {
			if (pending.isEmpty() || instrumentation == null) {
				return;
			}
			for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
				for (Iterator<Pending> i = pending.iterator(); i.hasNext();) {
					Pending p = i.next();
					if (p.className.equals(loaded.getName()) && p.loader == loaded.getClassLoader()) {
						i.remove();
						found.add(p);
						classes.add(loaded);
					}
				}
			}
		}
		for (int i = 0; i < found.size(); i++) {
			register(classes.get(i), found.get(i).telemetries);
		}
	}

	/**
	 * Registers a class as it is initialised, through the call that the instrumentation injects into
	 * it; jmx tells that the class is an MBean's.
	 */
	public void register(boolean jmx, Class<?> type) {
		Map<InterceptionMethod, Telemetry> telemetries = null;
		synchronized (this) {
			for (Iterator<Pending> i = pending.iterator(); i.hasNext();) {
				Pending p = i.next();
				if (p.className.equals(type.getName()) && p.loader == type.getClassLoader()) {
					i.remove();
					telemetries = p.telemetries;
					break;
				}
			}
		}
		if (telemetries != null) {
			register(type, telemetries);
		}
	}

	private void register(Class<?> type, Map<InterceptionMethod, Telemetry> telemetries) {
		for (Method method : type.getDeclaredMethods()) {
			Telemetry telemetry = telemetries.get(new InterceptionMethod(method.getName(), Type.getMethodDescriptor(method)));
			if (telemetry != null) {
				try {
					method.setAccessible(true);
					TelemetryResult.getInstance().addCustomTelemetry(method, telemetry);
				} catch (Throwable t) {
					AgentLog.error(t);
				}
			}
		}
	}

	/**
	 * Registers nothing more, when the full profiler takes over.
	 */
	public synchronized void detach() {
		detached = true;
		pending.clear();
	}

	private static class Pending {
		final ClassLoader loader;
		final String className;
		final Map<InterceptionMethod, Telemetry> telemetries;

		Pending(ClassLoader loader, String className, Map<InterceptionMethod, Telemetry> telemetries) {
			this.loader = loader;
			this.className = className;
			this.telemetries = telemetries;
		}
	}
}
