package com.torrenex.agent.base.fileio;

import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.base.events.buffer.DataPoolIdProvider;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.base.descriptors.MetricSnapshot;
import com.torrenex.agent.base.descriptors.MetricSummary;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.DurationEvent;
import com.torrenex.agent.common.collections.NodeIndex;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Holds recorded events in memory and serializes them as a header followed by a true-prefixed list
 * that ends in false.
 */
public class ProbeDataStore implements AbstractProbe2.ProbeData {
	/**
	 * getRecordedItems returns this same list, and subclasses remove from it in place.
	 */
	protected List<BaseProbeEvent> recordedItems = new ArrayList<>();

	@Override
	public void postProcess() {
	}

	/**
	 * Read the probe data from the stream. Streams older than version 47 carry no events.
	 *
	 * @param stream input stream containing probe data
	 * @param nodeIndex the resolver
	 * @param pool The pool
	 * @param streamVersion The stream version
	 */
	@Override
	public void read(DataInput stream, NodeIndex nodeIndex, AdditionalDataPool pool, int streamVersion) throws IOException {

		if (streamVersion >= 47) {
			// The summary has to be read before the events, because every event is read against
			// it.
			MetricSummary summary = new MetricSummary(stream, streamVersion);

			// Mirrors write: true precedes each event, and false ends the list.
			while (stream.readBoolean()) {
				DurationEvent anEventId = DurationEvent.read(stream, nodeIndex, pool, summary, streamVersion);
				this.recordedItems.add(anEventId);
			}
		}

	}

	/**
	 * Write the recorded events into the stream, each preceded by true and the list closed by false.
	 *
	 * @param stream DataOutputStream that receives the probe data
	 * @param listener An optional listener that receives all events written
	 * @param metricSnapshot The metric snapshot for resolving metrics
	 * @param recordStore The record store handed to each event
	 */
	@Override
	public void write(DataOutputStream stream, EventRecorder.RecordListener listener, MetricSnapshot metricSnapshot, @NotNull RecordStore recordStore, long maxItemCount) throws IOException {

		// Must come first, since read constructs the MetricSummary before any event.
		MetricSummary.writeHeader(metricSnapshot, stream);
		Iterator iter = this.recordedItems.iterator();

		while (iter.hasNext()) {
			BaseProbeEvent anEventId = (BaseProbeEvent) iter.next();
			// Each event is handed to the record store before it is written.
			anEventId.accept(recordStore);
			stream.writeBoolean(true);
			anEventId.write(stream, metricSnapshot, DataPoolIdProvider.NO_POOL);
			if (listener != null) {
				listener.accept(anEventId);
			}

		}

		// Without this terminator, read would keep consuming the stream as events.
		stream.writeBoolean(false);
	}

	public List<BaseProbeEvent> getRecordedItems() {
		// Returns the live list, not a copy.
		return this.recordedItems;
	}

}
