/*
 * Keeps the CPU and heap ThresholdTriggers in two static lists and feeds each sampled value to
 * every trigger of the matching kind. Triggers are created from config elements named cpuThreshold
 * or heapThreshold; any other name gives null. Clearing, registering and checking are synchronized
 * on the class, so a check never runs while a list is being cleared or extended.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThresholdRegistry {
	private static List<ThresholdTrigger> cpuThresholds = new ArrayList<ThresholdTrigger>();
	private static List<ThresholdTrigger> heapThresholds = new ArrayList<ThresholdTrigger>();
	/**
	 * Each warning flag is set once and is not reset, not even by clearThresholds, so each warning
	 * prints at most once.
	 */
	private static boolean cpuWarned = false;
	private static boolean heapWarned = false;

	public static synchronized void clearThresholds() {
		cpuThresholds.clear();
		heapThresholds.clear();
	}

	public static synchronized ThresholdTrigger registerThreshold(ThresholdTrigger trigger, boolean cpu) {
		if (cpu) {
			cpuThresholds.add(trigger);
		} else {
			heapThresholds.add(trigger);
		}
		return trigger;
	}

	public static ThresholdTrigger createThreshold(ConfigNode config) throws IOException {
		String name = config.getName();
		ThresholdTrigger result = null;
		if (name.equals("cpuThreshold")) {
			ThresholdTrigger trigger = new ThresholdTrigger(config);
			result = registerThreshold(trigger, true);
		} else if (name.equals("heapThreshold")) {
			ThresholdTrigger trigger = new ThresholdTrigger(config);
			result =registerThreshold(trigger, false);
		}
		return result;
	}

	// a value of -1 means the measurement is not available
	public static synchronized void checkThresholds(int heap, int cpu) {
		// One timestamp is shared by every trigger in this check, so their timing comparisons
		// agree.
		long now = System.currentTimeMillis();
		if (cpu == -1) {
			// The warning prints only if thresholds of that kind exist, and its wording depends on
			// the JVM vendor and version properties.
			if (!cpuWarned && cpuThresholds.size() > 0) {
				cpuWarned = true;
				System.err.println("JProfiler> *******************************************************************");
				if ((System.getProperty("java.vendor").startsWith("Sun")
						|| System.getProperty("java.vendor").startsWith("Oracle"))
						&& System.getProperty("java.version").compareTo("1.5") >= 0) {
					System.err.println("JProfiler> WARNING: CPU threshold triggers are not available.");
				} else {
					System.err.println("JProfiler> WARNING: CPU threshold triggers are only available on Oracle JVMs");
				}
				System.err.println("JProfiler> *******************************************************************");
			}
		} else {
			for (ThresholdTrigger trigger : cpuThresholds) {
				trigger.onValue(cpu, now);
			}
		}
		if (heap == -1) {
			if (!heapWarned && heapThresholds.size() > 0) {
				heapWarned = true;
				System.err.println("JProfiler> *******************************************************************");
				System.err.println("JProfiler> WARNING: Heap threshold triggers are not available.");
				System.err.println("JProfiler> *******************************************************************");
			}
		} else {
			for (ThresholdTrigger trigger : heapThresholds) {
				trigger.onValue(heap, now);
			}
		}
	}
}
