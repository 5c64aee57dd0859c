package com.torrenex.agent.base.complexity;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.callback.ComputeLongCallback;
import com.torrenex.agent.base.config.ConfigLookup;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.descriptors.DefinitionDependency;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.common.collections.IntMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.annotation.concurrent.GuardedBy;

/**
 * Maintains the active complexity configurations.
 */
public class ComplexityRegistry {

	/**
	 * Resolves the script callback for a probe. A null result makes the probe report -1, so the
	 * call is timed but nothing is recorded.
	 */
	public interface Lookup {
		public ComputeLongCallback lookupProbe(String scriptName, int compiledMethodId);
	}

	/**
	 * The ids assigned to an intercepted method.
	 */
	public static class MethodId {

		/**
		 * The script id, which is also the key of this method's probe in configs.
		 */
		public final int id;
		/**
		 * Position in methodIds when the method was registered, passed to the probe as its
		 * compiled id. For example, the third method registered gets 2.
		 */
		public final int index;

		public MethodId(int id, int index) {
			this.id = id;
			this.index = index;
		}
	}

	/** Ids of all intercepted methods */
	@GuardedBy("allMethodsToIds")
	private final static Map<DefinitionDependency, MethodId> methodIds = new HashMap<DefinitionDependency, MethodId>();
	/** Complexity configs indexed by method id */
	private static IntMap<ComplexityProbe> configs = new HashIntMap<ComplexityProbe>();
	/** Are complexity configs enabled ? */
	private static boolean enabled = false;
	/** Is there new data ? */
	private static volatile boolean dirty;
	/** Has any data been recorded ? */
	private static volatile boolean changed;

	//@formatter:off
	/** Per-thread stack of active complexity measurements */
	private static ThreadLocal<CallStack> callStacks =
			PlatformSupport.getPlatformHelper().createThreadLocal(() -> new CallStack());
	//@formatter:on

	/**
	 * Starts a complexity measurement for the method with the given id.
	 * @param id internal id of the method being profiled
	 * @param ownerClass the class passed to the script
	 * @param implClass the lookup for the script callback
	 * @param arc1 argument
	 * @param arc2 argument
	 * @param arc3 argument
	 * @param arc4 argument
	 * @param arc5 argument
	 * @param arc6 argument
	 */
	public static void invokeHook(int id, Class ownerClass, Object implClass, Object arc1, Object arc2, Object arc3, Object arc4, Object arc5, Object arc6) {
		// Looked up before the try so the finally block always has a stack to push to.
		CallStack threadCache = callStacks.get();
		ComplexityProbe config = null;
		try {
			if (enabled) {
				config = configs.get(id);
			}
		} finally {
			// Pushing in finally gives every hook exactly one stack entry, even when no probe
			// applies or the lookup throws, so each later popCall ends the right call.
			Timing timing = threadCache.push(config);
			if (timing != null) {
				// A negative value from the script means stop() records nothing for this call.
				timing.start(config.invoke(ownerClass, (Lookup) implClass, arc1, arc2, arc3, arc4, arc5, arc6));
			}
		}
	}

	/**
	 * Starts a complexity measurement for the method with the given id.
	 * @param id internal id of the method being profiled
	 * @param ownerClass the class passed to the script
	 * @param implClass the lookup for the script callback
	 * @param arc1 argument
	 * @param rest further arguments
	 */
	public static void invokeHook(int id, Class ownerClass, Object implClass, Object arc1, Object[] rest) {
		CallStack threadCache = callStacks.get();
		ComplexityProbe config = null;
		try {
			if (enabled) {
				config = configs.get(id);
			}
		} finally {
			Timing timing = threadCache.push(config);
			if (timing != null) {
				timing.start(config.invoke(ownerClass, (Lookup) implClass, arc1, rest));
			}
		}
	}

	/**
	 * Ends the most recent complexity measurement of the current thread.
	 */
	public static void popCall() {
		// Must be paired one to one with invokeHook. A pop on an empty stack is ignored.
		callStacks.get().pop();
	}

	/**
	 * Configures complexity recording from a configuration tree.
	 * @param tree the configuration tree, may be <code>null</code>
	 * @param scriptIds the script ids of the enabled methods, may be <code>null</code>
	 */
	public static void configure(ConfigNode tree, int[] scriptIds) throws IOException {
		// The new probe map is filled locally and swapped in with a single assignment, never
		// filled in place.
		synchronized (methodIds) {
			methodIds.clear();
			IntMap<ComplexityProbe> locallyConfigs = new HashIntMap<ComplexityProbe>();
			// A missing tree or missing script ids leaves no method configured.
			if (scriptIds == null || tree == null) {
				configs = locallyConfigs;
			} else {
				List<ConfigNode> methodNodes = collectEnabled(tree);
				// Script ids are matched to enabled nodes by position. If the counts differ,
				// nothing is configured and configs ends up empty.
				if (methodNodes.size() == scriptIds.length) {
					for (int i = 0; i < scriptIds.length; i++) {
						ConfigNode node = methodNodes.get(i);
						String className = node.getString("className", "");
						String methodName = node.getString("methodName", "");
						String descriptor = node.getString("signature", "");
						int scriptId = scriptIds[i];
						ConfigNode script = ConfigLookup.findChild(node, "script");
						if (script != null) {
							String compiledClassName = script.getAttribute("compiledClassName");
							// Only nodes with a non-empty compiled class name and a positive
							// script id get a probe. Skipped nodes take no index.
							if (compiledClassName != null && compiledClassName.length() > 0 && scriptId > 0) {
								MethodId methodId = new MethodId(scriptId, methodIds.size());
								methodIds.put(new DefinitionDependency(className, methodName, descriptor), methodId);
								locallyConfigs.put(scriptId, new ComplexityProbe(compiledClassName, methodId.index, className, methodName, descriptor));
							}
						}
					}
				}
				configs = locallyConfigs;
			}
		}
	}

	/**
	 * Configure method complexity from loaded recording.
	 * @param entries complexity entries
	 * @throws IOException if failed
	 */
	public static void configureMethods(Collection<ComplexityReport.ComplexityEntry> entries) throws IOException {
		// Unlike configure, this keeps existing method ids, so methods that are already
		// intercepted are reused rather than registered again.
		synchronized (methodIds) {
			IntMap<ComplexityProbe> locallyConfigs = new HashIntMap<ComplexityProbe>();
			Set<String> classNames = new HashSet<String>();
			for (ComplexityReport.ComplexityEntry entry : entries) {
				DefinitionDependency id = new DefinitionDependency(entry.getClassName(), entry.getMethodName(), entry.getSignature());
				MethodId methodId = methodIds.get(id);
				if (methodId == null) {
					int scriptId = ProbeRegistry.AgentNatives.addComplexityInterception(entry.getClassName(), entry.getMethodName(), entry
							.getSignature());
					// A negative id means the interception could not be added, and the entry is
					// skipped.
					if (scriptId >= 0) {
						methodId = new MethodId(scriptId, methodIds.size());
						classNames.add(entry.getClassName());
						methodIds.put(id, methodId);
					}
				}
				if (methodId != null) {
					locallyConfigs.put(methodId.id, new ComplexityProbe(entry.getScript(), methodId.index, entry.getClassName(), entry.getMethodName(), entry
							.getSignature()));
				}
			}
			// Replaces all probes. Methods missing from entries stop being measured.
			configs = locallyConfigs;
			// Only classes that gained a new interception are retransformed, so that their hooks
			// get inserted.
			if (!classNames.isEmpty()) {
				Agent.retransformClasses(classNames.toArray(new String[0]));
			}
		}
	}

	/**
	 * Collects enabled nodes.
	 * @param node the node
	 * @return enabled nodes
	 */
	protected static List<ConfigNode> collectEnabled(ConfigNode node) {
		// Keeps child order, which configure relies on to pair nodes with script ids. A node
		// without an "enabled" attribute counts as enabled.
		Vector children = node.getChildren();
		List<ConfigNode> enabledNodes = new ArrayList<ConfigNode>();
		for (int i = 0; i < children.size(); i++) {
			ConfigNode child = (ConfigNode) children.get(i);
			if (child.getBoolean("enabled", true)) {
				enabledNodes.add(child);
			}
		}
		return enabledNodes;
	}

	/**
	 * Enable or disable hooks inserted for complexity method measurement. When disabled, the recorded data is collected.<br>
	 * Enabled is set to false by default.
	 * @param isEnabled pass true to enable hooks
	 */
	public static synchronized void setEnabled(boolean isEnabled) {
		try {
			boolean wasEnabled = enabled;
			enabled = isEnabled;
			if (!isEnabled && wasEnabled) {
				List<ComplexityBatch> result = new ArrayList<ComplexityBatch>();
				Iterator<ComplexityProbe> iterator = configs.values().iterator();
				while (iterator.hasNext()) {
					result.add(iterator.next().drain());
				}
				// Replaces any earlier batches rather than appending to them.
				ProbeRegistry.getProbes().complexityBatches = result;
				dirty = true;
				changed = true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Returns whether enabled.
	 * @return whether enabled
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Consumer for dirty.
	 * @return dirty
	 */
	public static boolean consumeDirty() {
		// Reports whether batches were published since the last call, then clears the flag.
		boolean result = dirty;
		dirty = false;
		return result;
	}

	/**
	 * Returns whether recording.
	 * @return whether recording
	 */
	public static boolean isRecording() {
		// Becomes true once batches are published. Nothing here resets it.
		return changed;
	}

	/**
	 * Times one measured call of a single probe.
	 */
	private static class Timing {

		private final ComplexityProbe config;
		/** The complexity value of the call, negative if there is none */
		private long entryId;
		private long startTime;

		public Timing(ComplexityProbe config) {
			this.config = config;
		}

		public void start(long entryId) {
			this.entryId = entryId;
			startTime = System.nanoTime();
		}

		public void stop() {
			// -1 from a missing or failing script means the call is not recorded.
			if (entryId >= 0) {
				long diff = System.nanoTime() - startTime;
				if (diff >= 0) {
					config.record(entryId, diff);
				}
			}
		}
	}

	/**
	 * Per-thread stack that times only the outermost active call of each probe.
	 */
	private static class CallStack {

		private List<ComplexityProbe> activeConfigs;
		/**
		 * Timings of the most recent calls; a <code>null</code> entry stands for a call that is not measured.
		 */
		private Stack<Timing> pending = new Stack<Timing>();

		public Timing push(ComplexityProbe config) {
			Timing timing = null;
			if (config != null) {
				boolean active = false;
				if (activeConfigs == null) {
					activeConfigs = new ArrayList<ComplexityProbe>();
					active = true;
				} else {
					// Nested or recursive calls of a probe that is already active get no timing.
					active = !activeConfigs.contains(config);
				}
				if (active) {
					activeConfigs.add(config);
					timing = new Timing(config);
				}
			}
			// Null is pushed as well, so pushes and pops stay balanced.
			pending.push(timing);
			return timing;
		}

		public void pop() {
			if (!pending.isEmpty()) {
				Timing pop = pending.pop();
				if (pop != null) {
					pop.stop();
					// Lets the next outermost call of this probe be timed again.
					activeConfigs.remove(pop.config);
				}
			}
		}
	}
}
