/*
 * Times HBase operations through CassandraBaseProbe's entry hooks. createEntry builds an entry and
 * stores it on the accessor, recordEntry dispatches it under the accessor's hook, and
 * onEntryFinished turns it into a tracker with its query text and adds its duration and size to
 * two counters. onSampleBatch drains those counters into a count and an average, as HBaseProbe
 * does.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.Recorder;
import com.torrenex.agent.probe3.SampleListener;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.core.probe.entry.BaseEntry;

import java.util.concurrent.atomic.AtomicLong;

public class HBaseTimingProbe extends CassandraBaseProbe implements SampleListener {
    private AtomicLong operationCount = new AtomicLong();
    private AtomicLong durationSum = new AtomicLong();

    @Override
    public void onSampleBatch(Recorder r, long[] samples) {
        long count = this.operationCount.getAndSet(0L);
        long duration = this.durationSum.getAndSet(0L);
        samples[0] = count;
        if (count > 0L) {
            // Integer division, e.g. 4 operations totalling 10 give 2; Long.MIN_VALUE stands in
            // when there were no operations.
            samples[1] = duration / count;
        } else {
            samples[1] = Long.MIN_VALUE;
        }

    }

    @Override
    protected CassandraBaseProbe.CassandraStatementEntry createEntry(CassandraBaseProbe.CassandraStateAccessor accessor, int action, String tableName) {
        CassandraBaseProbe.CassandraStatementEntry entry = new CassandraBaseProbe.CassandraStatementEntry(this.engine, action, tableName, this.scriptProbe);
        accessor.entry = entry;
        return entry;
    }

    @Override
    protected void recordEntry(CassandraBaseProbe.CassandraStateAccessor accessor, CassandraBaseProbe.CassandraStatementEntry entry) {
        this.engine.dispatch(accessor.hook, entry);
    }

    @Override
    protected void onEntryFinished(CassandraBaseProbe.CassandraStateAccessor accessor, CassandraBaseProbe.CassandraStatementEntry entry) {
        // entry.getIndex() is passed where HBaseProbe passes the operation kind, and takeQuery
        // supplies the description.
        Tracker tracker = (Tracker) this.engine.startCallAt(accessor.hook, entry, entry.getIndex(), (String) null);
        tracker.setDescription(this.engine, entry.takeQuery());
        this.engine.accept(tracker);
        durationSum.addAndGet(entry.getTiming(BaseEntry.DURATION));
        operationCount.addAndGet(entry.getSize());
        
    }
}
