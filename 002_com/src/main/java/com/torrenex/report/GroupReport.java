/*
 * Writes violation counts per threshold for a tree of groups. Each group first writes its own
 * counts under "violations". Writers that report themselves as hierarchical then get a "vms" array
 * with counts per VM and a "groups" array that repeats the same layout for each child group. Flat
 * writers get only the top group's own violations. A threshold is named by looking up its
 * telemetry in the type map by combined id.
 */
package com.torrenex.report;

import com.shared.common.stats.Counter;
import com.torrenex.report.writer.ReportBuilder;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;

import java.io.IOException;
import java.util.Map;

/**
 * Report for groups
 */
public class GroupReport extends ReportBuilder<GroupReport> {
    /**
     * Root of the group tree. Its data and each VM or child entry map thresholds to their
     * violation counters.
     */
    private final Group<Map<ThresholdIdentifier, Counter>> groups;
    /**
     * Maps a telemetry combined id to its type, used to name each threshold in the output.
     */
    private final Map<String, TelemetryType> typeMap;

    public GroupReport(Group<Map<ThresholdIdentifier, Counter>> groups,
            Map<String, TelemetryType> typeMap) {
        super("group");
        this.groups = groups;
        this.typeMap = typeMap;
    }

    @Override
    protected void writeContent() throws IOException {
        writeGroup(groups);
    }

    private void writeGroup(Group<Map<ThresholdIdentifier, Counter>> group)
            throws IOException {
        writeViolations(group.getData());
        // Nested VMs and child groups are left out for flat writers such as CsvWriter, which can
        // only fill rows from a single array.
        if (isHierarchical()) {
            if (!group.getVmDataMap().isEmpty()) {
                writer.beginNamedArray("vms");
                for (Map.Entry<VM, Map<ThresholdIdentifier, Counter>> entry : sortMap(
                        group.getVmDataMap()).entrySet()) {
                    writer.beginObject().writeNamedString("name",
                            entry.getKey().getName());
                    writeViolations(entry.getValue());
                    writer.endObject();
                }
                writer.endArray();
            }
            if (!group.getGroupChildren().isEmpty()) {
                writer.beginNamedArray("groups");
                // With sorting on, child groups are ordered by their VmIdentifier keys through a
                // TreeMap copy; otherwise the map's own order is kept.
                for (Map.Entry<VmIdentifier, Group<Map<ThresholdIdentifier, Counter>>> entry : sortMap(
                        group.getGroupChildren()).entrySet()) {
                    writer.beginObject().writeNamedString("name",
                            entry.getKey().getName());
                    // Recursion writes the child's violations, VMs and grandchildren inside the
                    // child's object, nesting as deep as the group tree goes.
                    writeGroup(entry.getValue());
                    writer.endObject();
                }
                writer.endArray();
            }
        }
    }

    private void writeViolations(Map<ThresholdIdentifier, Counter> map)
            throws IOException {
        // A null or empty map writes no "violations" array at all rather than an empty one.
        if (map != null && !map.isEmpty()) {
            writer.beginNamedArray("violations");
            for (Map.Entry<ThresholdIdentifier, Counter> entry : sortMap(map)
                    .entrySet()) {
                TelemetryType type = typeMap
                        .get(entry.getKey().getTelemetryIdentifier()
                                .getCombinedId());
                // Thresholds whose telemetry id has no entry in the type map are skipped without
                // any output.
                if (type != null) {
                    writer.beginObject().writeNamedString("telemetry",
                            type.getName());
                    // Flat output always writes "customName", even when it is null, so every row
                    // has the same columns as the header that CsvWriter takes from the first row;
                    // hierarchical output omits it when null.
                    if (entry.getKey().getCustomName() != null
                            || !isHierarchical()) {
                        writer.writeNamedString("customName", entry.getKey()
                                .getCustomName());
                    }
                    writer.writeNamedLong("count", entry.getValue().getCount())
                            .endObject();
                }
            }
            writer.endArray();
        }
    }
}
