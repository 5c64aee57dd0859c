/*
 * Static facade that forwards agent control requests to AgentController. Almost every public
 * method first asks AgentController.isControllerDisabled and does nothing when it returns true;
 * otherwise it makes one AgentController call. The exceptions are the two deprecated no-ops and
 * setProbeEnabled, which only delegates to setProbeOptions. Each method's effect is the
 * AgentController call it makes, which often differs from what its name suggests: flush calls
 * stopCallTracer and shutdown calls startMonitorRecording. About half the methods are synchronized
 * on the Probes class, so those never overlap one another, while the unsynchronized ones can run
 * concurrently with them.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.AgentController;

import java.io.File;

public class Probes {

	/**
	 * Packs r, g, b into one ARGB int with alpha fixed at 255; each component is masked to its low
	 * 8 bits, so 256 becomes 0 and -1 becomes 255.
	 */
	public static class Color {

		private int argb;

		public Color(int r, int g, int b) {
			// Example: Color(255, 128, 0) gives 0xFF000000 | 0x00FF0000 | 0x00008000 | 0 =
			// 0xFFFF8000.
			this.argb = (0xFF << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | ((b & 0xFF) << 0);
		}

		/**
		 * Private, yet setProbeColor can call it because an enclosing class may reach private
		 * members of its nested classes.
		 */
		private int getArgb() {
			return argb;
		}
	}

	/**
	 * Probe names accepted by setProbeOptions, setProbeEnabled and removeProbe; only JDBC_PROBE
	 * changes how setProbeOptions builds its extra flags.
	 */
	public static final String PERSISTENCE_PROBE = "builtin.PersistenceProbe";

	public static final String JDBC_PROBE = "builtin.JdbcProbe";

	public static final String JMS_PROBE = "builtin.JmsProbe";

	public static final String JNDI_PROBE = "builtin.JndiProbe";

	public static final String GRPC_PROBE = "builtin.GrpcProbe";

	public static final String AI_PROBE = "builtin.AiProbe";

	public static final String KAFKA_PRODUCER_PROBE = "builtin.KafkaProducerProbe";

	public static final String KAFKA_CONSUMER_PROBE = "builtin.KafkaConsumerProbe";

	public static final String MONGODB_PROBE = "builtin.MongoDbProbe";

	public static final String CASSANDRA_PROBE = "builtin.CassandraProbe";

	public static final String HTTP_CLIENT_PROBE = "builtin.HttpClientProbe";

	public static final String RMI_PROBE = "builtin.RmiProbe";

	public static final String WS_PROBE = "builtin.WsProbe";

	public static final String HTTP_SERVER_PROBE = "builtin.HttpServerProbe";

	public static final String FILE_PROBE = "builtin.FileProbe";

	public static final String SOCKET_PROBE = "builtin.SocketProbe";

	public static final String PROCESS_PROBE = "builtin.ProcessProbe";

	public static final String CLASS_LOADER_PROBE = "builtin.ClassLoaderProbe";

	public static final String EXCEPTION_PROBE = "builtin.ExceptionProbe";

	public static final String ALL_CUSTOM = "builtin.AllCustom";

	/**
	 * Synchronized on the Probes class like the other synchronized methods, so these control calls
	 * are serialised among themselves.
	 */
	public static synchronized void setEnabled(boolean enabled) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.startCPURecording(enabled);
		}
	}

	public static synchronized void enable() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.setInstrumentation(true);
		}
	}

	public static synchronized void disable() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.setInstrumentation(false);
		}
	}

	public static synchronized void configure(boolean enabled, ProbeVerbosity verbose) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.startCPURecording(enabled, verbose);
		}
	}

	/**
	 * true maps to WITH_SQL and false to DEFAULT, so false still calls startTracking, with SQL
	 * capture off, rather than dropping the probe; removeProbe is the path that calls
	 * stopTracking.
	 */
	public static void setProbeEnabled(String probeName, boolean enabled) {
		setProbeOptions(probeName, enabled ? ProbeFlags.WITH_SQL : ProbeFlags.DEFAULT);
	}

	/**
	 * Not synchronized. When the controller is enabled, a null probeName throws
	 * NullPointerException from equals, and flags must be non-null too.
	 */
	public static void setProbeOptions(String probeName, ProbeFlags flags) {
		if (!AgentController.isControllerDisabled()) {
			// For every probe but JDBC_PROBE, startTracking receives null here rather than an
			// empty array.
			boolean[] advancedFlags = null;
			// only the JDBC probe gets the bind value flag
			if (probeName.equals(JDBC_PROBE)) {
				advancedFlags = new boolean[]{flags.isCaptureBindings()};
			}
			AgentController.startTracking(probeName, flags.isCaptureSql(), advancedFlags);
		}
	}

	public static void removeProbe(String probeName) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.stopTracking(probeName);
		}
	}

	public static void addMetric(String metricName, String[] oids, ControlObjectType oidType, Aggregation aggregation) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.startTracking(metricName, oids, oidType, aggregation);
		}
	}

	/**
	 * Takes the same arguments as addMetric but passes them to stopTracking instead of
	 * startTracking.
	 */
	public static void addDerivedMetric(String metricName, String[] oids, ControlObjectType oidType, Aggregation aggregation) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.stopTracking(metricName, oids, oidType, aggregation);
		}
	}

	public static synchronized void reset() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.stopCPURecording();
		}
	}

	public static synchronized void setLevel(int samplingInterval, boolean countOnly, boolean expand) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.startCallTracer(samplingInterval, countOnly, expand);
		}
	}

	public static synchronized void flush() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.stopCallTracer();
		}
	}

	/**
	 * Deprecated no-ops: they make no AgentController call, so they skip the disabled check too.
	 */
	@Deprecated()
	public static void retiredOperation() { }

	@Deprecated()
	public static void obsoleteOperation() { }

	public static void shutdown() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.startMonitorRecording();
		}
	}

	public static void setLimits(int stackDepthLimit, int traceSizeLimit) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.startMonitorRecording(stackDepthLimit, traceSizeLimit);
		}
	}

	public static void clearCaches() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.stopMonitorRecording();
		}
	}

	public static synchronized void setDebug(boolean traceAnalyzableObjects) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.startAllocRecording(traceAnalyzableObjects);
		}
	}

	public static synchronized void setDebugOptions(boolean traceAnalyzableObjects, ProbeVerbosity verbose) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.startAllocRecording(traceAnalyzableObjects, verbose);
		}
	}

	public static synchronized void stopAll() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.stopAllocRecording();
		}
	}

	public static synchronized void setTarget(String methodName) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.addBookmark(methodName);
		}
	}

	/**
	 * A null color is passed on as null; otherwise the packed ARGB int is autoboxed to Integer,
	 * the same argument type setProbeLevel supplies.
	 */
	public static synchronized void setProbeColor(String probeName, Probes.Color color, boolean enabled) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.addStyledBookmark(probeName, color == null ? null : color.getArgb(), enabled);
		}
	}

	/**
	 * Shares addStyledBookmark with setProbeColor, putting the level where that method puts a
	 * color.
	 */
	public static synchronized void setProbeLevel(String probeName, int level, boolean enabled) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.addStyledBookmark(probeName, Integer.valueOf(level), enabled);
		}
	}

	public static synchronized void clearStats() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.triggerMonitorDump();
		}
	}

	public synchronized static void setCompat(boolean compactMode) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.triggerMonitorDump(compactMode);
		}
	}

	/**
	 * The cast selects the String overload of triggerThreadDump, the same call setOutput makes,
	 * here with verbose false and no property map.
	 */
	public static synchronized void disableAll() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.triggerThreadDump(false, (String) null);
		}
	}

	public static synchronized void setOutput(boolean verbose, String propMap) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.triggerThreadDump(verbose, propMap);
		}
	}

	/**
	 * The cast selects the String overload of triggerAllObjectsDump; addFilter sends a class name
	 * through the same call.
	 */
	public static void clearFilter() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.triggerAllObjectsDump((String) null);
		}
	}

	public static void addFilter(String className) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.triggerAllObjectsDump(className);
		}
	}

	/**
	 * setOptions checks isControllerDisabled again and locks the same class monitor; Java monitors
	 * are reentrant, so this nested call does not block.
	 */
	public static synchronized void useDefaults() {
		if (!AgentController.isControllerDisabled()) {
			setOptions(ProbeOptions.DEFAULT);
		}
	}

	public static synchronized void setOptions(ProbeOptions probeOptions) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.triggerHeapDump(probeOptions);
		}
	}

	public static synchronized void flushPending() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.markHeap();
		}
	}

	public static void setProperty(String key, String value) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.triggerMBeanSnapshot(key, value);
		}
	}

	public static synchronized void setOutputFile(File session) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.saveSnapshot(session, false);
		}
	}

	public static void rotateLog() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.startThreadProfiling();
		}
	}

	public static void purge() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.stopThreadProfiling();
		}
	}

	public static void snapshot() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.startVMTelemetry();
		}
	}

	public static void resumeRecording() {
		if (!AgentController.isControllerDisabled()) {
			AgentController.stopVMTelemetry();
		}
	}

	public static void setDumpFile(File dumpFile) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.setShutdownSnapshot(dumpFile);
		}
	}

	/**
	 * IllegalArgumentException is unchecked, so this throws clause does not force callers to catch
	 * it.
	 */
	public static void configureSink(boolean active, String overrideTimezone) throws IllegalArgumentException {
		if (!AgentController.isControllerDisabled()) {
			AgentController.startNativeRecording(active, overrideTimezone);
		}
	}

	public static void setVerboseMode(boolean verbosity) {
		if (!AgentController.isControllerDisabled()) {
			AgentController.setDefaultRecording(verbosity);
		}
	}

	/**
	 * Private constructor: Probes offers only static methods and cannot be instantiated.
	 */
	private Probes() { }
}
