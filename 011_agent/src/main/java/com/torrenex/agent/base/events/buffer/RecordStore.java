/*
 * Keeps probe entries by entry id along with a running total of their name lengths. Entries are
 * written as a list in which each is preceded by true and the list ends with false. writeAll sends
 * every entry, while writeUnsent sends only those not yet flagged extended.
 */
package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.probe2.ProbeEntry;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.common.collections.IntMap;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class RecordStore implements RecordConsumer {
    protected final IntMap<ProbeEntry> records = new HashIntMap<>();
    private long totalSize;

    @Override
    public void accept(ProbeEntry record) throws IOException {
        int id = record.getEntryId();
        // A repeated id replaces the stored entry without changing the total, so the total counts
        // each id's first entry.
        if (records.put(id, record) == null) {
            // first time recording
            addSize(record);
        }
    }
    protected void addSize(ProbeEntry record) throws IOException {
        totalSize += record.getNameLength();
    }

    public ProbeEntry removeRecord(int id) {
        ProbeEntry record = records.remove(id);
        if (record != null) {
            totalSize -= record.getNameLength();
        }
        return record;
    }

    public void writeUnsent(DataOutput out) throws IOException {
        Iterator<ProbeEntry> it = records.values().iterator();
        while (it.hasNext()) {
            ProbeEntry e = it.next();
            // Each written entry is flagged extended, so a later call writes only newer ones; the
            // closing false is written even when no entry is.
            if (!e.isExtended()) {
                out.writeBoolean(true);
                e.writeTo(out);
                e.setExtended(true);
            }
        }
        out.writeBoolean(false);
    }
    public void writeAll(DataOutput out) throws IOException {
        Iterator<ProbeEntry> it = records.values().iterator();
        while (it.hasNext()) {
            ProbeEntry e = it.next();
            out.writeBoolean(true);
            e.writeTo(out);
        }
        out.writeBoolean(false);
    }

    public void clear() {
        records.clear();
        totalSize = 0L;
    }
    public long getTotalSize() {
        return totalSize;
    }

    public boolean hasRecords() {
        return !records.isEmpty();
    }
    public ProbeEntry getRecord(int id) {
        return records.get(id);
    }
    public Collection<ProbeEntry> getAllRecords() {
        return records.values();
    }
}
