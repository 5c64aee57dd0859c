/*
 * Holds a heap snapshot as a list of per-class entries, each with a class id, an instance count
 * and a shallow size. It reads and writes that list as a count followed by the entries. Class
 * names are not stored with the entries; an entry's name is looked up by its id in the names map
 * inherited from DataWithNames. So getClassName returns null until addNames or setNameForId has
 * filled that map. getPackageLevelHeapData folds the class entries into a new HeapData with one
 * entry per package.
 */
package com.torrenex.data.snapshot.heap;

import com.torrenex.agent.util.Comparables;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.data.snapshot.DataWithNames;
import com.torrenex.data.snapshot.StorableData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HeapData extends DataWithNames {
    private final List<StoreHeapEntry> storeEntries = new ArrayList<>();
    /**
     * Read-only view over storeEntries that reflects later additions; getEntries hands it out so
     * callers cannot change the list.
     */
    private final List<HeapEntry> entryView = Collections.unmodifiableList(storeEntries);

    /**
     * Builds a fresh HeapData with one entry for each distinct string that ClassNames.packageOf
     * returns. Ids are numbered from 1 in first-seen order, each entry is named with that string,
     * and counts and sizes are summed. Example: entries A (3, 72) and B (2, 96) map to package
     * string P and C (1, 16) maps to Q. The result has id 1 named P with 5 and 168, and id 2 named
     * Q with 1 and 16. Names must already be set, since getClassName reads them.
     */
    public HeapData getPackageLevelHeapData() {
        HeapData packageHeapData = new HeapData();
        Map<String, StoreHeapEntry> allEntries = new HashMap<>();
        int classId = 0;
        for (StoreHeapEntry entry : storeEntries) {
            String className = entry.getClassName();
            String packageName = ClassNames.packageOf(className);
            StoreHeapEntry packageEntry = allEntries.get(packageName);
            if (packageEntry == null) {
                // Starts at zero count and size, so the add call below supplies the totals.
                packageEntry = packageHeapData.addEntry(++classId, 0, 0);
                packageHeapData.setNameForId(classId, packageName);
                allEntries.put(packageName, packageEntry);
            }
            packageEntry.add(entry);
        }
        return packageHeapData;
    }

    @Override
    public void load(DataInputStream in, int version) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            StoreHeapEntry entry = new StoreHeapEntry();
            entry.load(in, version);
            storeEntries.add(entry);
        }
    }

    @Override
    public void store(DataOutputStream out) throws IOException {
        out.writeInt(storeEntries.size());
        for (StoreHeapEntry entry : storeEntries) {
            entry.store(out);
        }
    }

    public List<HeapEntry> getEntries() {
        return entryView;
    }

    public StoreHeapEntry addEntry(int id, long count, long size) {
        StoreHeapEntry entry = new StoreHeapEntry(id, count, size);
        storeEntries.add(entry);
        return entry;
    }

    @Override
    protected IdIterator getIdIterator() {
        return new IdIterator<StoreHeapEntry>(storeEntries.iterator()) {
            @Override
            protected int getId(StoreHeapEntry object) {
                return object.classId;
            }
        };
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(HeapData.class.getName()).append(" ----------\n");
        for (HeapEntry heapEntry : storeEntries) {
            builder.append(heapEntry);
        }
        return builder.toString();
    }

    /**
     * Inner class, because each entry needs its enclosing HeapData to resolve its name. equals and
     * hashCode use the class name only, so two entries with equal names but different counts are
     * equal, and two entries whose names are both null are equal. compareTo also orders by name
     * alone.
     */
    public class StoreHeapEntry implements StorableData, HeapEntry, Cloneable {
        private int classId;
        private long count;
        private long shallowSize;

        public StoreHeapEntry() {
            // no-op
        }

        public StoreHeapEntry(int classId, long count, long shallowSize) {
            this.classId = classId;
            this.count = count;
            this.shallowSize = shallowSize;
        }

        @Override
        public String getClassName() {
            return HeapData.this.getNameForId(classId);
        }

        @Override
        public long getCount() {
            return count;
        }

        @Override
        public long getShallowSize() {
            return shallowSize;
        }

        @Override
        public int getId() {
            return classId;
        }

        @Override
        public void load(DataInputStream in, int version) throws IOException {
            classId = in.readInt();
            // From version 5 on, the count is an int in the stream; before that it is a long.
            // store writes the int form.
            if (version >= 5) {
                count = in.readInt();
            } else {
                count = in.readLong();
            }
            shallowSize = in.readLong();
        }

        @Override
        public void store(DataOutputStream out) throws IOException {
            out.writeInt(classId);
            // Written as an int to match the version 5 and later layout that load reads.
            out.writeInt((int) count);
            out.writeLong(shallowSize);
        }

        @Override
        public String toString() {
            return getClassName() + ": " + count + ", " + shallowSize + "\n";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            HeapEntry that = (HeapEntry) o;
            if (getClassName() != null ? !getClassName().equals(that.getClassName()) : that.getClassName() != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return getClassName() != null ? getClassName().hashCode() : 0;
        }

        /**
         * Shallow copy that keeps the same enclosing HeapData and so the same name map. The class
         * implements Cloneable, so super.clone does not throw here.
         */
        @Override
        public StoreHeapEntry clone() {
            StoreHeapEntry clone;
            try {
                clone = (StoreHeapEntry) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                clone = null;
            }
            return clone;
        }

        /**
         * Adds another entry's count and shallow size into this one; getPackageLevelHeapData uses
         * it to sum classes into package entries.
         */
        public void add(HeapEntry entry) {
            count += entry.getCount();
            shallowSize += entry.getShallowSize();
        }

        public void add(long count, long shallowSize) {
            this.count += count;
            this.shallowSize += shallowSize;
        }

        @Override
        public int compareTo(@NotNull HeapEntry o) {
            return Comparables.compare(this.getClassName(), o.getClassName());
        }
    }
}
