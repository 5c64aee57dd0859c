/*
 * Builds random demo dashboard data once, in the constructor, and then only hands it out. The data
 * is a group tree holding per-VM counters plus their sums per group, one timeline with alerts for
 * each spark-line range, and 100 transactions. The VMs, telemetry types and random source come
 * from the demo context. The getters return the stored objects themselves.
 */
package com.torrenex.server.core.demo;

import com.shared.common.stats.Counter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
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
import com.torrenex.demo.data.DemoContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

public class DemoDashboardModel {

    private DemoContext environment;

    private Group<Map<ThresholdIdentifier, Counter>> rootGroup;

    private Map<SparkLineRange, DashboardTimeline> timelines = Maps.newHashMap();

    private Collection<DashboardTransaction> transactions = Lists.newArrayList();

    private Random random;

    public DemoDashboardModel(DemoContext environment) {
        this.environment = environment;
        this.random = environment.getRandom();
        // buildGroupTree and generateTransactions both draw from the same random field, so
        // swapping them changes the values each one gets.
        buildGroupTree();
        generateTimelines();
        generateTransactions();
    }

    private void buildGroupTree() {
        rootGroup = new Group<Map<ThresholdIdentifier, Counter>>(HashMap.class, null);
        for (VM vm : getVms()) {
            // A group name is split on "/" into a path, so "a/b" places the VM under root, then a,
            // then b.
            List<String> groupPath = Arrays.asList(vm.getGroupName().split("/"));
            Stack<Group<Map<ThresholdIdentifier, Counter>>> groupStack = new Stack<Group<Map<ThresholdIdentifier, Counter>>>();
            // The stack starts at root and mirrors the path walked so far; every group on it
            // receives the VM's counts.
            groupStack.add(rootGroup);
            addVmToGroups(groupPath, groupStack, vm);
        }
    }

    private void addAlert(List<Alert> alerts, long time, Alert alert) {
        alert.setTime(time);
        alerts.add(alert);
    }

    private int randomVmIndex(Random random) {
        // Random.nextInt throws IllegalArgumentException when the context holds no VMs.
        return random.nextInt(getVms().size());
    }

    /**
     * Creates demo data for the given VM in the entire group/server tree.
     */
    private void addVmToGroups(List<String> groupPath, Stack<Group<Map<ThresholdIdentifier, Counter>>> groupStack, VM vm) {
        String groupName = groupPath.get(0);
        Group<Map<ThresholdIdentifier, Counter>> currentPath = groupStack.peek();
        // An empty segment stops the descent and attaches the VM to the current group; a name such
        // as "/a" splits into an empty first segment and stays at root.
        if (groupName.isEmpty()) {
            populateVmData(groupStack, vm);
            return;
        }
        // getOrCreateGroupChild reuses an existing child, so VMs with a common path prefix share
        // those groups.
        Group<Map<ThresholdIdentifier, Counter>> subPath = currentPath.getOrCreateGroupChild(new VmIdentifier(groupName, VmType.GROUP));
        groupStack.push(subPath);
        if (groupPath.size() > 1) {
            addVmToGroups(groupPath.subList(1, groupPath.size()), groupStack, vm);
        } else {
            populateVmData(groupStack, vm);
        }
        // Each level removes exactly the group it pushed, restoring the stack for its caller.
        groupStack.pop();
    }

    private void populateVmData(Stack<Group<Map<ThresholdIdentifier, Counter>>> groupStack, VM vm) {
        List<TelemetryType> telemetryTypes = environment.getTelemetryTypes();
        Map<ThresholdIdentifier, Counter> vmData = Maps.newHashMap();
        // Three random picks may repeat a type; the later counter then replaces the earlier one
        // and the VM ends up with fewer than three entries.
        for (int i=0;i<3;i++) {
            TelemetryType type = telemetryTypes.get(random.nextInt(telemetryTypes.size()));
            // Each count is round(1 + |gaussian|), so it is at least 1; a draw of -0.7 gives
            // round(1.7) = 2.
            vmData.put(new ThresholdIdentifier(type.getTelemetryIdentifier(), null),
                       new Counter((int) Math.round(1+Math.abs(random.nextGaussian()))));
        }

        // Stack iteration runs from root to the deepest group, adding the VM's count per key into
        // each group's data and creating a counter for any key the group has not seen yet.
        for (Group<Map<ThresholdIdentifier, Counter>> group : groupStack) {
            Map<ThresholdIdentifier, Counter> groupData = group.getData();
            for (Map.Entry<ThresholdIdentifier, Counter> vmEntry : vmData.entrySet()) {
                ThresholdIdentifier dataKey = vmEntry.getKey();
                Counter data = groupData.get(dataKey);
                if (data == null) {
                    data = new Counter();
                    groupData.put(dataKey, data);
                }
                data.count += vmEntry.getValue().count;
            }
        }

        // Only the deepest group on the path records the VM's own counters.
        Map<VM, Map<ThresholdIdentifier, Counter>> vmDataMap = groupStack.peek().getVmDataMap();
        vmDataMap.put(vm, vmData);
    }

    private List<VM> getVms() {
        return environment.getVms();
    }

    private void generateTimelines() {
        // A placeholder group VM is the first Alert argument for every alert, while each alert's
        // other VM is picked at random.
        VM globalVm = new VM(VmType.GROUP, 0L, 0L, "", "");
        List<VM> vms = getVms();

        for (SparkLineRange range : SparkLineRange.values()) {
            // The clock is read again for each range, so each range ends at its own reading.
            long currentTime = System.currentTimeMillis();
            long currentRangeStart = currentTime-range.getRangeInterval().getMillis();
            SeriesBuilder builder = new SeriesBuilder();
            Random random = environment.getRandom();
            List<Alert> alerts = new ArrayList<>();

            int infoCounter = 0;
            int warningCounter = 0;
            int errorCounter = 0;

            // one data point every two minutes
            for (long t=currentRangeStart;t<currentTime;t+=120000L) {
                // A one-hour range gets 3600000 / 120000 = 30 points; each value lies in 60 to 79.
                builder.add(60 + random.nextInt(20));

                // Each alert kind fires with about a 10% chance per point, and a warning is
                // followed half the time by a second warning for the same VM and time; the
                // numbering counters restart for each range.
                if (random.nextFloat() < 0.1) {
                    Alert infoAlert = new Alert(globalVm, t, LogCategory.INFO, "Info number " + ++infoCounter, vms.get(randomVmIndex(random)));
                    addAlert(alerts, t, infoAlert);
                }
                if (random.nextFloat() < 0.1) {
                    VM vm = vms.get(randomVmIndex(random));
                    Alert warningAlert = new Alert(globalVm, t, LogCategory.WARNING, "Warning number " + ++warningCounter, vm);
                    addAlert(alerts, t, warningAlert);
                    if (random.nextFloat() < 0.5) {
                        warningAlert = new Alert(globalVm, t, LogCategory.WARNING, "Warning number " + ++warningCounter, vm);
                        addAlert(alerts, t, warningAlert);
                    }
                }
                if (random.nextFloat() < 0.1) {
                    Alert errorAlert = new Alert(globalVm, t, LogCategory.ERROR, "Error number " + ++errorCounter, vms.get(randomVmIndex(random)));
                    addAlert(alerts, t, errorAlert);
                }
             }

            // LAST_DAY gets 720 as the third argument and every other range 60; the timeline is
            // stamped with yet another clock reading.
            DashboardTimeline timeline = new DashboardTimeline(builder.build(), range,
                                                               range == SparkLineRange.LAST_DAY ? 720 : 60,
                                                               FrequencyUnit.PER_MINUTE, System.currentTimeMillis());
            timeline.getAlerts().addAll(alerts);
            timelines.put(range, timeline);
        }
    }

    private void generateTransactions() {
        for (int i=0;i<100;i++) {
            // Names run from "Transaction #1" to "Transaction #100", all of type POJO, each with
            // one count built from six random values.
            DashboardTransaction transaction = new DashboardTransaction("Transaction #"+(i+1), TransactionType.POJO);
            transaction.add(new TransactionCount(scaledGaussian(100), scaledGaussian(5), scaledGaussian(3), scaledGaussian(5),
                                                    scaledGaussian(1), scaledGaussian(500000000)));
            transactions.add(transaction);
        }
    }

    private long scaledGaussian(int scale) {
        // Half-normal draw truncated toward zero: scale 5 and a gaussian of -0.46 give |-2.3| =
        // 2.3, stored as 2.
        return (long) Math.abs(scale * random.nextGaussian());
    }

    public Group<Map<ThresholdIdentifier, Counter>> getRootGroup() {
        return rootGroup;
    }

    public DashboardTimeline getTimeline(SparkLineRange range) {
        return timelines.get(range);
    }

    public Collection<DashboardTransaction> getTransactions() {
        return transactions;
    }
}
