/*
 * Builds a fixed set of demo dashboard data once, at construction, from the VMs and random source
 * of a DemoContext. The constructor runs three builders in order. The first is a group tree whose
 * groups sum the per-telemetry counters of the VMs beneath them. The second is one timeline with
 * random series values and alerts for each SparkLineRange. The third is 100 transactions with
 * random counts. The getters then return the stored results without generating anything new.
 */
package com.torrenex.demo.data;

import com.shared.common.stats.Counter;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.telemetry.series.SeriesBuilder;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.dashboard.TransactionCount;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

public class DashboardDataGenerator {

	private DemoContext context;
	private Group<Map<ThresholdIdentifier, Counter>> groupTree;
	private Map<SparkLineRange, DashboardTimeline> timelines = new HashMap<>();
	private Collection<DashboardTransaction> transactions = new ArrayList<>();
	private Random random;

	public DashboardDataGenerator(DemoContext context) {
		this.context = context;
		// The random field must be set before the builders run, because addVmData and scaleRandom
		// read it.
		random = context.getRandom();
		buildGroupTree();
		buildTimelines();
		buildTransactions();
	}

	private void buildGroupTree() {
		groupTree = new Group<>(HashMap.class, null);
		for (VM vm : getVms()) {
			// String.split drops trailing empty strings, so "a/b/" gives [a, b], while an empty
			// group name gives a single empty segment and the VM lands on the root.
			List<String> split = Arrays.asList(vm.getGroupName().split("/"));
			// The stack holds the path from the root to the group being visited, and addVmData
			// reads all of it.
			Stack<Group<Map<ThresholdIdentifier, Counter>>> stack = new Stack<>();
			stack.add(groupTree);
			addVmToGroupTree(split, stack, vm);
		}
	}

	private void buildTimelines() {
		VM timelineVm = new VM(VmType.GROUP, 0, 0, "", "");
		List<VM> vms = getVms();
		for (SparkLineRange range : SparkLineRange.values()) {
			ArrayList<Alert> alerts = new ArrayList<>();
			long now = System.currentTimeMillis();
			SeriesBuilder seriesBuilder = new SeriesBuilder();
			Random random = context.getRandom();
			int infoCount = 0;
			int warningCount = 0;
			int errorCount = 0;
			// Samples every 120000 ms (two minutes) across the range, so a one-hour range would
			// yield 30 points, each valued 60 to 79.
			for (long time = now - range.getRangeInterval().getMillis(); time < now; time += 120000) {
				seriesBuilder.add(60+random.nextInt(20));
				// Each step has its own 10% chance for an info, a warning and an error alert; the
				// counters restart for each range, so numbering starts at 1 in every timeline.
				if (random.nextFloat() < 0.1) {
					addAlert(alerts, time, new Alert(timelineVm, time, LogCategory.INFO, "Info number "+ ++infoCount, vms.get(pickRandomVmIndex(random))));
				}
				if (random.nextFloat() < 0.1) {
					VM vm = vms.get(pickRandomVmIndex(random));
					addAlert(alerts, time, new Alert(timelineVm, time, LogCategory.WARNING, "Warning number "+ ++warningCount, vm));
					// Half of the warning steps add a second warning for the same VM and time.
					if (random.nextFloat() <0.5) {
						addAlert(alerts, time, new Alert(timelineVm, time, LogCategory.WARNING, "Warning number "+ ++warningCount, vm));
					}
				}
				if (random.nextFloat() < 0.1) {
					addAlert(alerts, time, new Alert(timelineVm, time, LogCategory.ERROR, "Error number "+ ++errorCount, vms.get(pickRandomVmIndex(random))));
				}
			}
			DashboardTimeline timeline = new DashboardTimeline(seriesBuilder.build(), range, range == SparkLineRange.LAST_DAY ? 720 : 60, FrequencyUnit.PER_MINUTE, System.currentTimeMillis());
			timeline.getAlerts().addAll(alerts);
			timelines.put(range, timeline);
		}
	}

	private void addAlert(List<Alert> alerts, long time, Alert alert) {
		alert.setTime(time);
		alerts.add(alert);
	}

	/**
	 * Random.nextInt throws IllegalArgumentException when the context has no VMs.
	 */
	private int pickRandomVmIndex(Random random) {
		return random.nextInt(getVms().size());
	}

	private void buildTransactions() {
		for (int i=0; i< 100; ++i) {
			DashboardTransaction trx = new DashboardTransaction("Transaction #"+ (i+1), TransactionType.POJO);
			trx.add(new TransactionCount(scaleRandom(100), scaleRandom(5), scaleRandom(3), scaleRandom(5), scaleRandom(1), scaleRandom(500000000)));
			transactions.add(trx);
		}
	}

	/**
	 * Takes the absolute value of a normal sample scaled by s and truncates it toward zero: for s
	 * = 5 and a sample of -0.7 this gives 3.
	 */
	private long scaleRandom(int s) {
		return (long)Math.abs(s*random.nextGaussian());
	}

	/**
	 * Handles one path segment per call: it pushes the group returned by getOrCreateGroupChild,
	 * recurses on the rest, and pops on the way back so the caller's stack is restored. An empty
	 * segment stops the descent and attaches the VM to the group reached so far.
	 */
	private void addVmToGroupTree(List<String> split, Stack<Group<Map<ThresholdIdentifier, Counter>>> stack, VM vm) {
		String s = split.getFirst();
		Group<Map<ThresholdIdentifier, Counter>> parent = stack.peek();
		if (!s.isEmpty()) {
			stack.push(parent.getOrCreateGroupChild(new VmIdentifier(s, VmType.GROUP)));
			if (split.size()>1) {
				addVmToGroupTree(split.subList(1, split.size()), stack, vm);
			} else {
				addVmData(stack, vm);
			}
			stack.pop();
		} else {
			addVmData(stack, vm);
		}
	}

	private void addVmData(Stack<Group<Map<ThresholdIdentifier, Counter>>> stack, VM vm) {
		// Fill in the VM data
		List<TelemetryType> priorities = context.getTelemetryTypes();
		Map<ThresholdIdentifier, Counter> vmMap = new HashMap<>();
		for (int i=0; i < 3; ++i) {
			TelemetryType type = priorities.get(random.nextInt(priorities.size()));
			// Counts are at least 1: one plus a half-normal sample, rounded, so 1 + 0.6 rounds to
			// 2.
			int count = (int)Math.round(1 + Math.abs(random.nextGaussian()));
			vmMap.put(new ThresholdIdentifier(type.getTelemetryIdentifier(), null), new Counter(count));
		}
		// Accumulate in groups
		for (Group<Map<ThresholdIdentifier, Counter>> group : stack) {
			Map<ThresholdIdentifier, Counter> map = group.getData();
			for (Map.Entry<ThresholdIdentifier, Counter> e : vmMap.entrySet()) {
				Counter existingValue = map.computeIfAbsent(e.getKey(), x -> new Counter());
				existingValue.count += e.getValue().count;
			}
		}
		stack.peek().getVmDataMap().put(vm, vmMap);
	}

	private List<VM> getVms() {
		return context.getVms();
	}

	public Group<Map<ThresholdIdentifier, Counter>> getGroupTree() {
		return groupTree;
	}

	public DashboardTimeline getTimeline(SparkLineRange range) {
		return timelines.get(range);
	}

	public Collection<DashboardTransaction> getTransactions() {
		return transactions;
	}
}
