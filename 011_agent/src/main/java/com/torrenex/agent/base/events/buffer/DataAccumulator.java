/*
 * Collects, from the events passed to accept, the set of call-tree ids that pass an id filter and
 * statistics over their thread ids; mergeInto folds one accumulator into another.
 */
package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.common.collections.HashIntSet;
import com.torrenex.agent.common.collections.IdFilter;
import com.torrenex.agent.common.collections.IntSet;
import com.torrenex.agent.common.collections.LongStats;
import com.torrenex.agent.common.collections.StatsBase;

public class DataAccumulator implements EventRecorder.RecordListener {
    private IntSet records = new HashIntSet();
    private LongStats stats = new LongStats();
    private IdFilter settings;
    public DataAccumulator(IdFilter settings) {
        super();
        this.settings = settings;
    }
    public IntSet getSegmentIds() {
        return records;
    }
    public StatsBase getData() {
        return stats;
    }
    @Override
    public void accept(BaseProbeEvent record) {
        int treeId = record.getCallTreeId();
        // Events with thread id 0 or tree id 0 are dropped; e.g. tree 7 on thread 12, with 7 in
        // the filter, adds 7 to the set and 12 to the stats.
        if (record.getThreadId() == 0) {
            return;
        }
        if (treeId == 0 || !accepts(treeId)) {
            return;
        }
        store(treeId, record.getThreadId());
    }
    private void store(int key, long value) {
        records.add(key);
        stats.add(value);
    }
    public boolean accepts(int treeId) {
        return settings.contains(treeId);
    }
    public void mergeInto(DataAccumulator other, boolean clear) {
        other.records.addAll(records);
        other.stats.merge(stats);
        if (clear) {
            stats.clear();
            records.clear();
        }
    }
    public void reset() {
        records.clear();
        stats.clear();
        // This also clears the filter object given to the constructor, which other holders of it
        // see as well.
        settings.clear();
    }
}
