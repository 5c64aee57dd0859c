/*
 * Runs user-configured "split" scripts from instrumented call sites and turns each script's string
 * result into a long id that is recorded on the thread's ThreadContext. loadConfiguration builds
 * an id-to-SplitConfiguration map from the enabled children of a config node. invokeSplit and
 * invokeSplitArray look up that map and execute the script through the ScriptResolver passed as
 * methodId. Every invoke pushes exactly one value onto a per-thread accumulator, and flush pops
 * one, so each invoke is expected to be paired with a later flush on the same thread. setEnabled
 * switches dispatch on and off together with ClassResolver and probe3's ProbeRegistry.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.base.probe3.ProbeRegistry;
import com.torrenex.agent.instrument.ClassResolver;
import com.torrenex.agent.base.config.ConfigLookup;
import com.torrenex.agent.base.callback.InvocationDescriber;
import com.torrenex.agent.base.util.stack.Accumulator;
import com.torrenex.agent.base.util.stack.ArrayAccumulator;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.common.collections.IntMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SplitDispatch {
	/**
	 * Read once at class initialization; it only controls whether script exceptions are printed.
	 */
	private static final boolean debugSplit = Boolean.getBoolean("jprofiler.debugSplit");

	/**
	 * loadConfiguration builds a fresh map and swaps it in with a single volatile write, so a
	 * dispatching thread sees either the old map or the new one, never a half-filled one.
	 */
	private static volatile IntMap<SplitConfiguration> splits = new HashIntMap<>();
	/**
	 * Created lazily per thread. Each ThreadState captures the ThreadContext of the thread that
	 * first touches it.
	 */
	private static ThreadLocal<ThreadState> threadState = PlatformSupport.getPlatformHelper().createThreadLocal2(ThreadState::new);

	public static boolean enabled;

	/**
	 * The finally block pushes a value even when dispatch is disabled, when the id has no
	 * configuration (owner stays 0), or when execute throws. This keeps the push count equal to
	 * the invoke count that flush depends on.
	 */
	public static void invokeSplit(int id, Class clazz, Object methodId, Object target, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
		long owner = 0;
		int index = 0;
		ThreadState ts = threadState.get();
		try {
			if (enabled) {
				SplitConfiguration sc = splits.get(id);
				if (sc == null) {
					return;
				}
				// position is the split's index among the enabled config children. It is passed to
				// enterInterception together with the owner id.
				index = sc.position;
				owner = sc.execute(clazz, (ScriptResolver) methodId, target, arg0, arg1, arg2, arg3, arg4);
			}
		} finally {
			ts.finish(owner, index);
		}
	}

	public static void invokeSplitArray(int id, Class clazz, Object methodId, Object target, Object[] args) {
		long owner = 0;
		int index = 0;
		ThreadState ts = threadState.get();
		try {
			if (enabled) {
				SplitConfiguration sc = splits.get(id);
				if (sc == null) {
					return;
				}
				index = sc.position;
				owner = sc.executeArgs(clazz, (ScriptResolver) methodId, target, args);
			}
		} finally {
			ts.finish(owner, index);
		}
	}

	public static void flush() {
		ThreadState ts = threadState.get();
		ts.flush();
	}

	/**
	 * splitIds must correspond one-to-one with the enabled children. If the counts differ, the
	 * result is an empty map, which disables every split. A negative id marks an inverted split
	 * under its absolute value: for example, {3, -5} registers child 0 under 3 and child 1 under 5
	 * as inverted. Children without a script node, without a non-empty compiledClassName, or with
	 * id 0 are skipped. Skipping is why index (the count of entries registered so far) can differ
	 * from position (i).
	 */
	public static void loadConfiguration(ConfigNode root, int[] splitIds) throws IOException {
		IntMap<SplitConfiguration> splits = new HashIntMap<SplitConfiguration>();
		if (splitIds != null && root != null) {
			List<ConfigNode> children = enabledChildren(root);
			if (children.size() == splitIds.length) {
				for (int i = 0; i < splitIds.length; i++) {
					int id = splitIds[i];
					boolean inverted = false;
					if (id < 0) {
						id = -id;
						inverted = true;
					}
					ConfigNode splitRoot = children.get(i);
					ConfigNode scriptRoot = ConfigLookup.findChild(splitRoot, "script");
					if (scriptRoot != null) {
						String scriptName = scriptRoot.getAttribute("compiledClassName");
						if (scriptName != null && !scriptName.isEmpty() && id > 0) {
							SplitConfiguration config = new SplitConfiguration(scriptName, splits.size(), inverted, i); 
							splits.put(id, config);
						}
					}
				}
			}
		}
		SplitDispatch.splits = splits;
	}

	/**
	 * A child without an "enabled" attribute counts as enabled, because the attribute defaults to
	 * true.
	 */
	protected static List<ConfigNode> enabledChildren(ConfigNode root) {
		Vector<ConfigNode> children = root.getChildren();
		List<ConfigNode> enabled = new ArrayList<ConfigNode>();
		for (int i = 0; i < children.size(); i++) {
			ConfigNode child = children.get(i);
			if (child.getBooleanAttribute("enabled", true)) {
				enabled.add(child);
			}
		}
		return enabled;
	}

	/**
	 * Also tells the class resolver and the probe3 registry, so these three always switch
	 * together.
	 */
	public static void setEnabled(boolean enabled) {
		SplitDispatch.enabled = enabled;
		ClassResolver.setSplitEnabled(enabled);
		ProbeRegistry.setSplitRecording(enabled);
	}

	public interface ScriptResolver {
		InvocationDescriber getScript(String name, int position);
	}

	private static class ThreadState {
		private final Accumulator counter = new ArrayAccumulator(3);
		private final ThreadContext recorder = ThreadContext.currentContext();

		public ThreadState() {
		}

		/**
		 * A zero owner means there was no split result, so no interception is entered. The zero is
		 * still pushed to keep the pairing with flush.
		 */
		public void finish(long owner, int index) {
			if (owner != 0) {
				recorder.enterInterception(owner, index, true, false);
			}
			counter.push(owner);
		}

		/**
		 * Takes one value from the accumulator and, if it is non-zero, stores it on the thread's
		 * recorder with a null value.
		 */
		public void flush() {
			long hash = counter.pop(0);
			if (hash != 0) {
				recorder.storeValue(hash, null);
			}
		}
	}

	/**
	 * index is the split's rank among the registered configurations and is used to look up the
	 * compiled script. position is its rank among the enabled config children.
	 */
	private static class SplitConfiguration {
		private final String scriptName;
		private final int index;
		private final boolean inverted;
		public final int position;

		public SplitConfiguration(String scriptName, int index, boolean inverted, int position) {
			this.scriptName = scriptName;
			this.index = index;
			this.inverted = inverted;
			this.position = position;
		}

		/**
		 * Any Throwable from the script is swallowed and turns into a zero result. The same
		 * happens when the resolver has no script for this name and index.
		 */
		public long executeArgs(Class clazz, ScriptResolver lookup, Object target, Object[] args) {
			String result = null;
			InvocationDescriber di = lookup.getScript(scriptName, index);
			if (di != null) {
				try {
					result = di.describeInvocationArgs(GlobalContextStore.getInstance(), clazz, target, args);
				} catch (Throwable e) {
					if (debugSplit) {
						e.printStackTrace();
					}
				}
			}
			return hashScript(result);
		}

		public long execute(Class clazz, ScriptResolver lookup, Object target, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
			String result = null;
			InvocationDescriber di = lookup.getScript(scriptName, index);
			if (di != null) {
				try {
					result = di.describeInvocation(GlobalContextStore.getInstance(), clazz, target, arg0, arg1, arg2, arg3, arg4);
				} catch (Throwable e) {
					if (debugSplit) {
						e.printStackTrace();
					}
				}
			}
			return hashScript(result);
		}

		/**
		 * The inverted flag is the mode passed to getIdForMode. A null script result maps to 0,
		 * which the dispatcher treats as no split.
		 */
		private long hashScript(String result) {
			if (result != null) {
				return com.torrenex.agent.base.probe2.ProbeRegistry.getIdForMode(result, inverted);
			} else {
				return 0;
			}
		}

		@Override
		public String toString() {
			return "SplitConfiguration{" +
				"scriptName='" + scriptName + '\'' +
				'}';
		}
	}
}
