package com.torrenex.agent.probe;

import com.torrenex.agent.core.JProfilerController;

import java.awt.Color;
import java.io.File;

/**
 *	The ProbeControl facade class is the public accessor to the agent
 * 	related actions. All calls are ignored while the controller is disabled.
 *
 **/
public class ProbeControl {
	
	/** The persistence probe name. */
	public static final String persistenceProbe = "builtin.PersistenceProbe"; //$NON-NLS-1$

	/** The JDBC probe name. */
	public static final String jdbcProbe = "builtin.JdbcProbe"; //$NON-NLS-1$

	/** The JMS probe name. */
	public static final String jmsProbe = "builtin.JmsProbe"; //$NON-NLS-1$

	/** The JNDI probe name. */
	public static final String jndiProbe = "builtin.JndiProbe"; //$NON-NLS-1$

	/** The MongoDB probe name. */
	public static final String mongoDbProbe = "builtin.MongoDbProbe"; //$NON-NLS-1$

	/** The Cassandra probe name. */
	public static final String cassandraProbe = "builtin.CassandraProbe"; //$NON-NLS-1$

	/** The Hbase probe name. */
	public static final String hbaseProbe = "builtin.HbaseProbe"; //$NON-NLS-1$

	/** The RMI probe name. */
	public static final String rmiProbe = "builtin.RmiProbe"; //$NON-NLS-1$

	/** The WS probe name. */
	public static final String wsProbe = "builtin.WsProbe"; //$NON-NLS-1$

	/** The servlet probe name. */
	public static final String servletProbe = "builtin.ServletProbe"; //$NON-NLS-1$

	/** The file probe name. */
	public static final String fileProbe = "builtin.FileProbe"; //$NON-NLS-1$

	/** The socket probe name. */
	public static final String socketProbe = "builtin.SocketProbe"; //$NON-NLS-1$

	/** The process probe name. */
	public static final String processProbe = "builtin.ProcessProbe"; //$NON-NLS-1$

	/** The classLoader probe name. */
	public static final String classLoaderProbe = "builtin.ClassLoaderProbe"; //$NON-NLS-1$

	/**
	 *	This is the public facade method to enable or disable profiling.
	 **/
	public static synchronized void setEnabled(boolean enable) {
		// Every method here is a silent no-op while the controller is disabled, and no exception
		// is thrown. The synchronized methods serialize on ProbeControl.class, while the others do
		// not.
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.enableProfiling(enable);
		}
	}

	/**
	 *	This is the public facade method to enable or disable profiling with the
	 * 	given flags.
	 **/
	public static synchronized void setFlags(boolean enable, ProbeFlags params) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.enableProfilingFor(enable, params);
		}
	}

	/**
	 * Not synchronized, so this call can interleave with the synchronized methods.
	 */
	public static void enableProbe(String classFragment, boolean track) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.trackClass(classFragment, track);
		}
	}

	public static void disableProbe(String classFragment) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.untrackClass(classFragment);
		}
	}
	
	/**
	 * ControlSource and MeasurementUnit have private constructors, so the only values possible
	 * here are their constants or null.
	 */
	public static void attachProbe(String classFragment, String[] input, ControlSource object, MeasurementUnit latch) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.trackInvocations(classFragment, input, object, latch);
		}
	}

	public static void detachProbe(String classFragment, String[] input, ControlSource object, MeasurementUnit latch) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.untrackInvocations(classFragment, input, object, latch);
		}
	}

	public static synchronized void startAll() {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.stopProfiling();
		}
	}

	public static synchronized void configureSampling(int interval, boolean timing, boolean values) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.setTracing(interval, timing, values);
		}
	}

	public static synchronized void stopAll() {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.startMonitor();
		}
	}

	public static void reportNow() {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.stopMonitor();
		}
	}

	public static void snapshot() {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.resetMonitor();
		}
	}

	public static void reset() {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.useDefaultBufferSize();
		}
	}

	public static void setLimits(int offline, int send) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.setBufferSize(offline, send);
		}
	}

	public static void shutdown() {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.flushMonitor();
		}
	}
	
	public static synchronized void setTracing(boolean tracing) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.setInstrumentation(tracing);
		}
	}
	
	public static synchronized void setTracingOptions(boolean tracing, ProbeFlags params) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.setInstrumentationFor(tracing, params);
		}
	}
	
	public static synchronized void resume() {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.resumeProfiling();
		}
	}
	
	public static synchronized void unregisterProbe(String classFragment) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.printMessage(classFragment);
		}
	}
	
	/**
	 *	The color is passed on as its RGB value, or {@code null}.
	 **/
	public static synchronized void setProbeColor(String classFragment, Color color, boolean usePackage) {
		if (!JProfilerController.isControllerDisabled()) {
			// getRGB includes alpha in the top 8 bits. Opaque red becomes 0xFFFF0000, which is
			// -65536.
			JProfilerController.printTaggedMessage(
					classFragment, color == null ? null : Integer.valueOf(color.getRGB()), usePackage);
		}
	}
	
	public static synchronized void refresh() {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.flushEvents();
		}
	}

	/**
	 *	Applies the default probe options.
	 **/
	public static synchronized void applyDefaultOptions() {
		if (!JProfilerController.isControllerDisabled()) {
			// applyOptions takes the same class lock again. Java monitors are reentrant, so the
			// nested call does not block. The disabled check simply runs twice.
			applyOptions(ProbeOptions.defaults);
		}
	}
	
	/**
	 *	Passes the given probe options to the controller.
	 **/
	public static synchronized void applyOptions(ProbeOptions params) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.runOfflineCommand(params);
		}
	}

	/**
	 *	Passes the given file to the controller.
	 **/
	public static synchronized void loadConfig(File config) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.saveSnapshotWith(config, false);
		}
	}

	public static void flushData() {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.dumpMonitor();
		}
	}

	public static void dumpState() {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.lockMonitor();
		}
	}

	public static void clearState() {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.unlockMonitor();
		}
	}

	public static void releaseState() {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.clearMonitor();
		}
	}

	public static void saveConfig(File source) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.setOfflineFile(source);
		}
	}
	
	/**
	 * Sets the probe logging.
	 * 
	 * @param enabled the enable flag
	 * @param logFile the log file
	 * @throws IllegalArgumentException
	 */
	public static void setLogTarget(boolean enabled, String logFile) throws IllegalArgumentException {
		// While the controller is disabled, no IllegalArgumentException is raised, because the
		// call is ignored.
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.setProbeLogging(enabled, logFile);
		}
	}

	public static void setVerbose(boolean logging) {
		if (!JProfilerController.isControllerDisabled()) {
			JProfilerController.setProbeEnabled(logging);
		}
	}
	
	/**
	 * The private constructor keeps this class static-only.
	 */
	private ProbeControl() {
		super();
	}
	
}
