/*
 * Chooses how heap data is shown. CLASSES passes the HeapData through unchanged, while PACKAGES
 * builds a new package-level aggregate on every call.
 */
package com.torrenex.data.snapshot.heap;

public enum HeapViewType {
    CLASSES("Classes") {
        @Override
        public HeapData getActualHeapData(HeapData heapData) {
            return heapData;
        }
    },
    PACKAGES("Packages") {
        @Override
        public HeapData getActualHeapData(HeapData heapData) {
            return heapData.getPackageLevelHeapData();
        }
    };

    private final String label;

    HeapViewType(String label) {
        this.label = label;
    }

    public abstract HeapData getActualHeapData(HeapData heapData);

    @Override
    public String toString() {
        return label;
    }
}
