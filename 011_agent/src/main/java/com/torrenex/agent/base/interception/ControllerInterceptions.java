/*
 * Routes calls made on a controller API class and on a thread-state class to handler methods of
 * this class, which forward them to the agent's static `Probes` and `Agent` entry points.
 * `getInterceptionMethods` returns the routing table. Each entry names the intercepted class in
 * slash form, a method name and JVM descriptor, a flag value and a handler name; it may also list
 * which call arguments reach the handler on entry. Options objects arrive typed as `Object` and
 * are read reflectively through no-argument boolean getters looked up by name. A missing or
 * failing getter leaves the default in place and reports to standard error instead of throwing.
 */
package com.torrenex.agent.base.interception;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.probe.Aggregation;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe.ControlObjectType;
import com.torrenex.agent.base.probe.ProbeFlags;
import com.torrenex.agent.base.probe.ProbeOptions;
import com.torrenex.agent.base.probe.ProbeVerbosity;
import com.torrenex.agent.base.probe.Probes;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.io.File;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

public class ControllerInterceptions extends AbstractProbe {

	/**
	 * Internal JVM class name, slash-separated, as it appears in the descriptors below.
	 */
	private static final String controllerClassName = "com/torrenex/agent/base/api/controller/Controller";

	private static final String threadStateClassName = "com/torrenex/agent/base/api/probe/injected/ThreadState";

	public ControllerInterceptions() {
		super(true);
	}

	/**
	 * Zero-based argument positions handed to `setEnterParameterIndices`; the same array instance
	 * is reused by several definitions below.
	 */
	private static final int[] firstArgOnly = new int[] { 0 };

	private static final int[] firstTwoArgs = new int[] { 0, 1 };

	private static final int[] firstThreeArgs = new int[] { 0, 1, 2 };

	private static final int[] firstFourArgs = new int[] { 0, 1, 2, 3 };

	/**
	 * Builds a fresh table on each call.
	 */
	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		// Overloads of one API method differ only by descriptor and go to distinct handler names,
		// e.g. `triggerThreadDump` with `()V`, `(Ljava/lang/String;)V`, `(Z)V` and
		// `(ZLjava/lang/String;)V` reaches four handlers. Entries without parameter indices pass
		// no arguments. Every entry uses the same flag value except `ThreadState.enter`, which
		// uses a different one.
		return new InterceptionDefinition[] {
				new InterceptionDefinition(controllerClassName, "startCPURecording", "(Z)V", 6144L).setTargetMethodName("startCpuRecording")
						.setEnterParameterIndices(firstArgOnly),
				new InterceptionDefinition(controllerClassName, "startCPURecording", "(ZLcom/torrenex/agent/base/api/controller/TrackingOptions;)V", 6144L)
						.setTargetMethodName("startCpuRecordingWithOptions").setEnterParameterIndices(firstTwoArgs),
				new InterceptionDefinition(controllerClassName, "stopCPURecording", "()V", 6144L).setTargetMethodName("stopCpuRecording"),

				new InterceptionDefinition(controllerClassName, "startProbeRecording", "(Ljava/lang/String;Z)V", 6144L)
						.setTargetMethodName("startProbeRecording").setEnterParameterIndices(firstTwoArgs),
				new InterceptionDefinition(controllerClassName, "startProbeRecording", "(Ljava/lang/String;Lcom/torrenex/agent/base/api/controller/ProbeRecordingOptions;)V",
						6144L).setTargetMethodName("startProbeRecordingWithOptions").setEnterParameterIndices(firstTwoArgs),
				new InterceptionDefinition(controllerClassName, "stopProbeRecording", "(Ljava/lang/String;)V", 6144L)
						.setTargetMethodName("stopProbeRecording").setEnterParameterIndices(firstArgOnly),

				new InterceptionDefinition(controllerClassName, "startProbeTracking",
						"(Ljava/lang/String;[Ljava/lang/String;Lcom/torrenex/agent/base/api/controller/ProbeObjectType;Lcom/torrenex/agent/base/api/controller/ProbeValueType;)V",
						6144L).setTargetMethodName("startProbeTracking").setEnterParameterIndices(firstFourArgs),
				new InterceptionDefinition(controllerClassName, "stopProbeTracking",
						"(Ljava/lang/String;[Ljava/lang/String;Lcom/torrenex/agent/base/api/controller/ProbeObjectType;Lcom/torrenex/agent/base/api/controller/ProbeValueType;)V",
						6144L).setTargetMethodName("stopProbeTracking").setEnterParameterIndices(firstFourArgs),

				new InterceptionDefinition(controllerClassName, "startComplexityRecording", "()V", 6144L)
						.setTargetMethodName("startComplexityRecording"),
				new InterceptionDefinition(controllerClassName, "stopComplexityRecording", "()V", 6144L)
						.setTargetMethodName("stopComplexityRecording"),

				new InterceptionDefinition(controllerClassName, "startCallTracer", "(IZZ)V", 6144L)
						.setTargetMethodName("startCallTracer").setEnterParameterIndices(firstThreeArgs),
				new InterceptionDefinition(controllerClassName, "stopCallTracer", "()V", 6144L).setTargetMethodName("stopCallTracer"),

				new InterceptionDefinition(controllerClassName, "startMonitorRecording", "()V", 6144L)
						.setTargetMethodName("startMonitorRecording"),
				new InterceptionDefinition(controllerClassName, "startMonitorRecording", "(II)V", 6144L)
						.setTargetMethodName("startMonitorRecordingWithLimits").setEnterParameterIndices(firstTwoArgs),
				new InterceptionDefinition(controllerClassName, "stopMonitorRecording", "()V", 6144L).setTargetMethodName("stopMonitorRecording"),

				new InterceptionDefinition(controllerClassName, "startAllocRecording", "(Z)V", 6144L).setTargetMethodName("startAllocRecording")
						.setEnterParameterIndices(firstArgOnly),
				new InterceptionDefinition(controllerClassName, "startAllocRecording", "(ZLcom/torrenex/agent/base/api/controller/TrackingOptions;)V", 6144L)
						.setTargetMethodName("startAllocRecordingWithOptions").setEnterParameterIndices(firstTwoArgs),
				new InterceptionDefinition(controllerClassName, "stopAllocRecording", "()V", 6144L).setTargetMethodName("stopAllocRecording"),

				new InterceptionDefinition(controllerClassName, "addBookmark", "(Ljava/lang/String;)V", 6144L).setTargetMethodName("addBookmark")
						.setEnterParameterIndices(firstArgOnly),
				new InterceptionDefinition(controllerClassName, "addBookmark", "(Ljava/lang/String;IZ)V", 6144L)
						.setTargetMethodName("addBookmarkWithFlags").setEnterParameterIndices(firstThreeArgs),

				new InterceptionDefinition(controllerClassName, "triggerThreadDump", "()V", 6144L).setTargetMethodName("triggerThreadDump"),
				new InterceptionDefinition(controllerClassName, "triggerThreadDump", "(Ljava/lang/String;)V", 6144L)
						.setTargetMethodName("triggerThreadDumpLabel").setEnterParameterIndices(firstArgOnly),
				new InterceptionDefinition(controllerClassName, "triggerThreadDump", "(Z)V", 6144L).setTargetMethodName("triggerThreadDumpFlag")
						.setEnterParameterIndices(firstArgOnly),
				new InterceptionDefinition(controllerClassName, "triggerThreadDump", "(ZLjava/lang/String;)V", 6144L)
						.setTargetMethodName("triggerThreadDumpWithLabel").setEnterParameterIndices(firstTwoArgs),

				new InterceptionDefinition(controllerClassName, "triggerMonitorDump", "()V", 6144L).setTargetMethodName("triggerMonitorDump"),

				new InterceptionDefinition(controllerClassName, "triggerHeapDump", "()V", 6144L).setTargetMethodName("triggerHeapDump"),
				new InterceptionDefinition(controllerClassName, "triggerHeapDump", "(Lcom/torrenex/agent/base/api/controller/HeapDumpOptions;)V",
						6144L).setTargetMethodName("triggerHeapDumpWithOptions").setEnterParameterIndices(firstArgOnly),

				new InterceptionDefinition(controllerClassName, "markHeap", "()V", 6144L).setTargetMethodName("markHeap"),

				new InterceptionDefinition(controllerClassName, "saveSnapshot", "(Ljava/io/File;)V", 6144L).setTargetMethodName("saveSnapshot")
						.setEnterParameterIndices(firstArgOnly),

				new InterceptionDefinition(controllerClassName, "startThreadProfiling", "()V", 6144L)
						.setTargetMethodName("startThreadProfiling"),
				new InterceptionDefinition(controllerClassName, "stopThreadProfiling", "()V", 6144L)
						.setTargetMethodName("stopThreadProfiling"),
				
				new InterceptionDefinition(controllerClassName, "startVMTelemetryRecording", "()V", 6144L)
						.setTargetMethodName("startVMTelemetryRecording"),
				new InterceptionDefinition(controllerClassName, "stopVMTelemetryRecording", "()V", 6144L)
						.setTargetMethodName("stopVMTelemetryRecording"),

				new InterceptionDefinition(controllerClassName, "saveSnapshotOnExit", "(Ljava/io/File;)V", 6144L)
						.setTargetMethodName("saveSnapshotOnExit").setEnterParameterIndices(firstArgOnly),

				new InterceptionDefinition(controllerClassName, "enableTriggerGroup", "(ZLjava/lang/String;)V", 6144L)
						.setTargetMethodName("enableTriggerGroup").setEnterParameterIndices(firstTwoArgs),
				new InterceptionDefinition(controllerClassName, "enableTriggers", "(Z)V", 6144L).setTargetMethodName("enableTriggers")
						.setEnterParameterIndices(firstArgOnly),

				new InterceptionDefinition(controllerClassName, "triggerAllObjectsDump", "()V", 6144L)
						.setTargetMethodName("triggerAllObjectsDump"),
				new InterceptionDefinition(controllerClassName, "triggerAllObjectsDump", "(Ljava/lang/String;)V", 6144L)
						.setTargetMethodName("triggerAllObjectsDumpLabel").setEnterParameterIndices(firstArgOnly),

				new InterceptionDefinition(controllerClassName, "triggerMBeanSnapshot", "(Ljava/lang/String;Ljava/lang/String;)V", 6144L)
						.setTargetMethodName("triggerMBeanSnapshot").setEnterParameterIndices(firstTwoArgs),

				new InterceptionDefinition(threadStateClassName, "enter", "()V", 34359744512L).setTargetMethodName("applyThreadState"),
				new InterceptionDefinition(threadStateClassName, "exit", "()V", 6144L).setTargetMethodName("clearThreadState"), };
	}

	// ---- Controller API interception methods ----

	public void startCpuRecording(boolean allSyncs) {
		Probes.setEnabled(allSyncs);
	}

	/**
	 * A null `trackingOptions` throws a `NullPointerException` from `buildThreadTypeOptions`
	 * before `Probes.configure` runs.
	 */
	public void startCpuRecordingWithOptions(boolean allSyncs, Object trackingOptions) {
		Probes.configure(allSyncs, buildThreadTypeOptions(trackingOptions));
	}

	public void stopCpuRecording() {
		Probes.reset();
	}

	public void startProbeRecording(String probeName, boolean useCpu) {
		Probes.setProbeEnabled(probeName, useCpu);
	}

	public void startProbeRecordingWithOptions(String probeName, Object probeRecordingOptions) {
		// The fresh object's current values serve as fallbacks for any getter that is absent or
		// fails.
		ProbeFlags options = new ProbeFlags();
		try {
			// `getMethods` returns public methods including inherited ones, so getters declared on
			// a superclass are found too. A null argument fails here and lands in the catch below.
			Method[] methods = probeRecordingOptions.getClass().getMethods();
			options.setCaptureSql(readBooleanFlag(probeRecordingOptions, methods, "isEvents", options.isCaptureSql()));
			options.setCaptureBindings(readBooleanFlag(probeRecordingOptions, methods, "isConnectionLeaks", options.isCaptureBindings()));
		} catch (Throwable t) {
			// The failure is only printed; execution continues, so `setProbeOptions` still
			// receives the flags set so far.
			System.err.println("JProfiler> In Controller API: " + t);
		}
		Probes.setProbeOptions(probeName, options);
	}

	public void stopProbeRecording(String probeName) {
		Probes.removeProbe(probeName);
	}

	public void startProbeTracking(String name, String[] methods, Enum controlObjectType, Enum aggregationEnum) {
		// Converts between enum types by constant name: an API constant with no same-named
		// constant in `ControlObjectType` or `Aggregation` throws `IllegalArgumentException`, and
		// a null argument throws `NullPointerException` from `name()`.
		Probes.addMetric(name, methods, ControlObjectType.valueOf(controlObjectType.name()), Aggregation.valueOf(aggregationEnum.name()));
	}

	public void stopProbeTracking(String name, String[] methods, Enum controlObjectType, Enum aggregationEnum) {
		// Same name-based enum conversion as the handler above, with the same failure cases.
		Probes.addDerivedMetric(name, methods, ControlObjectType.valueOf(controlObjectType.name()), Aggregation.valueOf(aggregationEnum.name()));
	}

	public void startComplexityRecording() {
		Probes.enable();
	}

	public void stopComplexityRecording() {
		Probes.disable();
	}

	public void startCallTracer(int filterLevel, boolean dynamic, boolean callers) {
		Probes.setLevel(filterLevel, dynamic, callers);
	}

	public void stopCallTracer() {
		Probes.flush();
	}

	public void startMonitorRecording() {
		Probes.shutdown();
	}

	public void startMonitorRecordingWithLimits(int maximumNumberOfOriginatingThreads, int maximumNumberOfEvents) {
		Probes.setLimits(maximumNumberOfOriginatingThreads, maximumNumberOfEvents);
	}

	public void stopMonitorRecording() {
		Probes.clearCaches();
	}

	public void startAllocRecording(boolean recordObjectSizes) {
		Probes.setDebug(recordObjectSizes);
	}

	public void startAllocRecordingWithOptions(boolean recordObjectSizes, Object allocRecordingOptions) {
		Probes.setDebugOptions(recordObjectSizes, buildThreadTypeOptions(allocRecordingOptions));
	}

	public void stopAllocRecording() {
		Probes.stopAll();
	}

	public void addBookmark(String text) {
		Probes.setTarget(text);
	}

	public void addBookmarkWithFlags(String methodSignature, int filterLevel, boolean dynamic) {
		Probes.setProbeLevel(methodSignature, filterLevel, dynamic);
	}

	public void triggerThreadDump() {
		// The cast gives the null argument the static type `String` for overload selection.
		Probes.setOutput(false, (String) null);
	}

	public void triggerThreadDumpLabel(String label) {
		Probes.setOutput(false, label);
	}

	public void triggerThreadDumpFlag(boolean openViews) {
		Probes.setOutput(openViews, (String) null);
	}

	public void triggerThreadDumpWithLabel(boolean openViews, String label) {
		Probes.setOutput(openViews, label);
	}

	public void triggerMonitorDump() {
		Probes.clearStats();
	}

	public void triggerHeapDump() {
		Probes.useDefaults();
	}

	public void triggerHeapDumpWithOptions(Object heapDumpOptions) {
		// Same reflective pattern as `startProbeRecordingWithOptions`, with eight getters mapped
		// onto `ProbeOptions` setters.
		ProbeOptions options = new ProbeOptions();
		try {
			Method[] methods = heapDumpOptions.getClass().getMethods();
			// `readBooleanFlag` catches its own failures, so one bad getter leaves only its own
			// field at the default and the following reads still run.
			options.setRecordArgs(readBooleanFlag(heapDumpOptions, methods, "isFullGc", options.isRecordArgs()));
			options.setRecordStackTrace(readBooleanFlag(heapDumpOptions, methods, "isPrimitiveData", options.isRecordStackTrace()));
			options.setRecordReturn(readBooleanFlag(heapDumpOptions, methods, "isCalculateRetainedSizes", options.isRecordReturn()));
			options.setSampleAll(readBooleanFlag(heapDumpOptions, methods, "isSelectRecorded", options.isSampleAll()));
			options.setEnabled(readBooleanFlag(heapDumpOptions, methods, "isRetainSoftReferences", options.isEnabled()));
			options.setVerbose(readBooleanFlag(heapDumpOptions, methods, "isRetainWeakReferences", options.isVerbose()));
			options.setAsync(readBooleanFlag(heapDumpOptions, methods, "isRetainPhantomReferences", options.isAsync()));
			options.setIncludeSql(readBooleanFlag(heapDumpOptions, methods, "isRetainFinalizerReferences", options.isIncludeSql()));
		} catch (Throwable t) {
			System.err.println("JProfiler> In Controller API: " + t);
		}
		// Called even when reading failed, then with defaults or partially set values.
		Probes.setOptions(options);
	}

	public void markHeap() {
		Probes.flushPending();
	}

	public void saveSnapshot(File file) {
		Probes.setOutputFile(file);
	}

	public void startThreadProfiling() {
		Probes.rotateLog();
	}

	public void stopThreadProfiling() {
		Probes.purge();
	}

	public void startVMTelemetryRecording() {
		Probes.snapshot();
	}

	public void stopVMTelemetryRecording() {
		Probes.resumeRecording();
	}

	public void saveSnapshotOnExit(File file) {
		Probes.setDumpFile(file);
	}

	public void enableTriggerGroup(boolean enable, String id) throws IllegalArgumentException {
		Probes.configureSink(enable, id);
	}

	public void triggerMBeanSnapshot(String name, String operationSignature) throws IllegalArgumentException {
		Probes.setProperty(name, operationSignature);
	}

	public void enableTriggers(boolean enable) {
		Probes.setVerboseMode(enable);
	}

	public void triggerAllObjectsDump() {
		Probes.addFilter(null);
	}

	public void triggerAllObjectsDumpLabel(String label) {
		Probes.addFilter(label);
	}

	public void applyThreadState(Enum torrenexThreadState) {
		// The enum's ordinal is translated by `mapEnumToCode`; a null argument throws there.
		Agent.overrideThreadStatus(mapEnumToCode(torrenexThreadState));
	}

	public void clearThreadState() {
		Agent.resetThreadStatus();
	}

	// maps the thread state ordinal to the agent's thread status code
	public static int mapEnumToCode(Enum torrenexThreadState) {
		// Uses only the ordinal, not the constant name: ordinal 1 gives 2, 2 gives 3, 3 gives 5,
		// and ordinal 0 or any ordinal above 3 gives 1. For example, the third constant (ordinal
		// 2) yields 3. Reordering the source enum's constants changes the result.
		switch (torrenexThreadState.ordinal()) {
			case 1:
				return 2;
			case 2:
				return 3;
			case 3:
				return 5;
			default:
				return 1;
		}
	}

	@NotNull
	private static ProbeVerbosity buildThreadTypeOptions(Object argo) {
		// This call sits outside the try, so a null argument throws `NullPointerException` to the
		// caller instead of being logged.
		Class clazz = argo.getClass();
		ProbeVerbosity options = new ProbeVerbosity();
		try {
			Method[] methods = clazz.getMethods();
			// options missing in the passed object keep their current value
			options.setIncludeHeaders(readBooleanFlag(argo, methods, "isVirtualThread", options.isIncludeHeaders()));
			options.setIncludeStack(readBooleanFlag(argo, methods, "isExecutors", options.isIncludeStack()));
			options.setIncludeLocals(readBooleanFlag(argo, methods, "isAwt", options.isIncludeLocals()));
			options.setIncludeArgs(readBooleanFlag(argo, methods, "isSwt", options.isIncludeArgs()));
			options.setIncludeReturn(readBooleanFlag(argo, methods, "isRmi", options.isIncludeReturn()));
			// Passing false for `log` makes an absent `isGrpc` getter silent, while an exception
			// during the call is still printed.
			options.setIncludeThreads(readBooleanFlagOrLog(argo, methods, "isGrpc", options.isIncludeThreads(), false));
			// The inner read of `isHttp` becomes the fallback for `isWebServices`, so
			// `isWebServices` wins when present, `isHttp` is used when only it exists, and the
			// default is kept when neither exists; neither absence is logged.
			options.setIncludeHttpBody(readBooleanFlagOrLog(argo, methods, "isWebServices", readBooleanFlagOrLog(argo, methods, "isHttp", options.isIncludeHttpBody(), false), false));
			options.setIncludeSqlFlag(readBooleanFlag(argo, methods, "isRemoteEjb", options.isIncludeSqlFlag()));
			options.setIncludeCookies(readBooleanFlagOrLog(argo, methods, "isKotlinCoroutines", options.isIncludeCookies(), false));
			// When `isPlatformThread` exists its value decides verbosity; `isThreadStart` is
			// consulted only when it does not.
			Method isPlatformThreadMethod = findMethod(methods, "isPlatformThread");
			boolean verbose;
			if (isPlatformThreadMethod == null) {
				// without isPlatformThread, fall back to isThreadStart
				verbose = readBooleanFlag(argo, methods, "isThreadStart", options.isVerbose());
			} else {
				// Invoked directly rather than through `readBooleanFlag`, so a null return or
				// invocation error jumps to the outer catch and skips `setVerbose`. The settings
				// already made above are kept.
				verbose = (Boolean) isPlatformThreadMethod.invoke(argo);
			}
			options.setVerbose(verbose);
		} catch (Throwable t) {
			System.err.println("JProfiler> In Controller API: " + t);
		}
		return options;
	}

	/**
	 * Wrapper that always logs an absent getter.
	 */
	private static boolean readBooleanFlag(Object argo, Method[] methods, String methodName, boolean fallback) {
		return readBooleanFlagOrLog(argo, methods, methodName, fallback, true);
	}

	/**
	 * Returns the getter's value, or `fallback` when the getter is absent or throws. `log`
	 * controls only the absent-getter message; exceptions are always printed.
	 */
	private static boolean readBooleanFlagOrLog(Object argo, Method[] methods, String methodName, boolean fallback, boolean log) {
		try {
				Method m = findMethod(methods, methodName);
				if (m == null) {
					if (log) {
						System.err.println("JProfiler> In Controller API: Method " + methodName + " not found");
					}
					return fallback;
				} else {
					// Invoked with no arguments: a getter that needs parameters raises
					// `IllegalArgumentException`, a non-Boolean result fails the cast, and a null
					// Boolean fails unboxing. All of these fall to the catch below and return
					// `fallback`.
					return (Boolean) m.invoke(argo);
				}
		} catch (Throwable t) {
			System.err.println("JProfiler> In Controller API: " + t);
			return fallback;
		}
	}

	/**
	 * Matches by name only, ignoring parameter types, and returns the first match. `getMethods`
	 * returns methods in no particular order, so with overloads of one name the chosen method is
	 * not fixed.
	 */
	private static Method findMethod(Method[] methods, String name) {
		for (Method method : methods) {
			if (method.getName().equals(name)) {
				return method;
			}
		}
		// Null signals an absent method; callers treat it as "keep the fallback" or "use the
		// alternative getter".
		return null;
	}

}
