/*
 * Lists the kinds of snapshot. Each kind has a display label, a numeric id used in the database,
 * and the StorableData class that holds its contents. A static map, built once from values(),
 * turns a stored id back into its type.
 */
package com.torrenex.data.snapshot;

import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.data.snapshot.heap.HeapData;

public enum SnapshotType {
    HEAP("Heap", 1, HeapData.class);

    private final String label;
    private final int databaseId;
    private final Class<? extends StorableData> dataClass;

    private static final HashIntMap<SnapshotType> typesById;

    static {
        // Runs after all constants exist, so values() is complete. The keys are the byte-narrowed
        // ids from getDatabaseId, e.g. HEAP is stored under 1.
        typesById = new HashIntMap<>();
        for (SnapshotType snapshotType : values()) {
            typesById.put(snapshotType.getDatabaseId(), snapshotType);
        }
    }

    SnapshotType(String label, int databaseId, Class<? extends StorableData> dataClass) {
        this.label = label;
        this.databaseId = databaseId;
        this.dataClass = dataClass;
    }

    /**
     * Narrows to byte, so ids must stay within -128 to 127 to round-trip through fromDatabaseId.
     */
    public byte getDatabaseId() {
        return (byte) databaseId;
    }

    @Override
    public String toString() {
        return label;
    }

    public Class<? extends StorableData> getDataClass() {
        return dataClass;
    }

    public static SnapshotType fromDatabaseId(int databaseId) {
        return typesById.get(databaseId);
    }
}
