/*
 * Keeps probe events in a list and reads and writes them in one stream format: a metric header,
 * then each event preceded by true, then a final false.
 */
package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.base.descriptors.MetricSnapshot;
import com.torrenex.agent.base.descriptors.MetricSummary;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.DurationEvent;
import com.torrenex.agent.base.events.buffer.DataPoolIdProvider;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.common.collections.NodeIndex;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the recorded probe entries in memory so that they can be filtered.
 */
public class ProbeRecords implements AbstractProbe2.ProbeData {

    /**
     * Protected so that subclasses such as ConnectionLeakFilter can remove entries after reading.
     */
    protected List<BaseProbeEvent> entries = new ArrayList<BaseProbeEvent>();

    @Override
    public void postProcess() {
    }

    @Override
    public void read(DataInput inputStream, NodeIndex stringCache, AdditionalDataPool modelFactory, int version) throws IOException {
        // For versions below 47 nothing is read and the list is left unchanged; otherwise events
        // are appended to any already in the list.
        if (version >= 47) {
            MetricSummary stackWriter = new MetricSummary(inputStream, version);
            while (inputStream.readBoolean()) {
                BaseProbeEvent entry = DurationEvent.read(inputStream, stringCache, modelFactory, stackWriter, version);
                entries.add(entry);
            }
        }
    }

    @Override
    public void write(DataOutputStream dataOutputStream, EventRecorder.RecordListener markListener, MetricSnapshot stringCache, RecordStore objectMap, long timeStamp) throws IOException {
        // Before each entry is written, it is passed to objectMap. It is written without a data
        // pool, and the mark listener, when not null, sees it only after it has been written.
        MetricSummary.writeHeader(stringCache, dataOutputStream);
        for (BaseProbeEvent recordedEntry : entries) {
            dataOutputStream.writeBoolean(true);
            recordedEntry.accept(objectMap);
            recordedEntry.write(dataOutputStream, stringCache, DataPoolIdProvider.NO_POOL);
            if (markListener != null) {
                markListener.accept(recordedEntry);
            }
        }
        // The closing false is what ends the read loop for this data.
        dataOutputStream.writeBoolean(false);
    }

	/**
	 * Returns the live list, so changes made by callers affect what write emits.
	 */
	public List<BaseProbeEvent> getEntries() {
		return entries;
	}
	
}
