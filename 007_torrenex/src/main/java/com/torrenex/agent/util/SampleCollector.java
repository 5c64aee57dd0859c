package com.torrenex.agent.util;

import com.torrenex.agent.core.MemorySampler.MemorySample;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.List;

/**
 * The VM's counters sampled once a second beside the heap: per garbage collector its collections and their
 * time, the live threads, the loaded classes and the process CPU load in percent.
 */
public class SampleCollector {

	public static final int KIND_GC_COUNT = 1;
	public static final int KIND_GC_TIME = 2;
	public static final int KIND_THREADS = 3;
	public static final int KIND_CLASSES = 4;
	public static final int KIND_CPU = 7;

	private final List<MemorySample> samples = new ArrayList<MemorySample>();
	private List<GarbageCollectorMXBean> collectors;
	private long[] values = new long[0];
	private int cpu = -1;
	private long latest;
	private long lastCpuTime = -1;
	private long lastTime;

	public synchronized SampleCollector start() {
		collectors = ManagementFactory.getGarbageCollectorMXBeans();
		samples.clear();
		for (GarbageCollectorMXBean collector : collectors) {
			samples.add(new MemorySample(collector.getName() + " collections", KIND_GC_COUNT, 0));
			samples.add(new MemorySample(collector.getName() + " time", KIND_GC_TIME, 0));
		}
		samples.add(new MemorySample("Threads", KIND_THREADS, 0));
		samples.add(new MemorySample("Loaded classes", KIND_CLASSES, 0));
		samples.add(new MemorySample("Process CPU load", KIND_CPU, 0));
		values = new long[samples.size()];
		return this;
	}

	/**
	 * Takes the values of the samples, in their order; with measureCpu the CPU load since the previous call
	 * is measured too.
	 */
	public synchronized long[] collect(boolean measureCpu) {
		int i = 0;
		for (GarbageCollectorMXBean collector : collectors) {
			values[i++] = collector.getCollectionCount();
			values[i++] = collector.getCollectionTime();
		}
		values[i++] = ManagementFactory.getThreadMXBean().getThreadCount();
		values[i++] = ManagementFactory.getClassLoadingMXBean().getLoadedClassCount();
		latest = System.currentTimeMillis();
		if (measureCpu) {
			cpu = measureCpu(System.nanoTime());
		}
		values[i] = cpu;
		return values;
	}

	private int measureCpu(long now) {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		long cpuTime = os instanceof com.sun.management.OperatingSystemMXBean
				? ((com.sun.management.OperatingSystemMXBean)os).getProcessCpuTime() : -1;
		int result = -1;
		if (cpuTime >= 0 && lastCpuTime >= 0 && now > lastTime) {
			result = (int)Math.min(100, 100 * (cpuTime - lastCpuTime) / (now - lastTime) / os.getAvailableProcessors());
		}
		lastCpuTime = cpuTime;
		lastTime = now;
		return result;
	}

	/**
	 * The process CPU load in percent, -1 while it is not known.
	 */
	public synchronized int getState() {
		return cpu;
	}

	public synchronized List<MemorySample> getSamples() {
		return samples;
	}

	/**
	 * The time of the latest sample in milliseconds.
	 */
	public synchronized long latestValue() {
		return latest;
	}
}
