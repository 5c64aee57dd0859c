/*
 * Holds probe events until they are written as one batch. forRecorder picks a plain buffer, or,
 * when the recorder has a stack index, an interning buffer. That buffer shares equal ModelMessage
 * texts, writes each distinct text once as a pool entry ahead of the records, and lets records
 * resolve texts to pool ids. writeTo sends each record to the stream and to an optional listener,
 * and reserve reports when a caller's limits are reached.
 */
package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.probe2.ProbeEntry;
import com.torrenex.agent.base.descriptors.MetricSnapshot;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.ModelMessage;
import com.torrenex.agent.base.event.SecondaryEvent;
import com.torrenex.agent.common.collections.IdMap;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RecordBuffer {
    public interface StringSink<T extends Exception> {
        void accept(String value) throws T;
    }

    public final List<BaseProbeEvent> records;

    public static RecordBuffer forRecorder(EventRecorder recorder) {
        return forRecorder(recorder, new ArrayList<>());
    }

    public static RecordBuffer forRecorder(EventRecorder recorder, int size) {
        return forRecorder(recorder, new ArrayList<>(size));
    }

    private static RecordBuffer forRecorder(EventRecorder recorder, List<BaseProbeEvent> records) {
        int stackIndex = recorder.getStackIndex();
        // A stack index above -1 selects the interning buffer, which uses it as the value index
        // holding each record's frame list.
        return stackIndex > -1 ? new InterningRecordBuffer(records, stackIndex) : new RecordBuffer(records);
    }

    private RecordBuffer(List<BaseProbeEvent> records) {
        this.records = records;
    }

    public boolean reserve(int recordCount, int cumulatedStrings) {
        // True once the record limit is reached, e.g. 100 records against recordCount 100; the
        // string budget matters only in the interning buffer.
        return records.size() >= recordCount;
    }

    public void addAll(RecordBuffer that) {
        records.addAll(that.records);
    }

    public void add(BaseProbeEvent entry) {
        records.add(entry);
    }

    public void writeTo(MetricSnapshot metricSnapshot, EventRecorder.RecordListener recordListener, DataOutputStream out) throws IOException {
        // Without a pool every string resolves to id 0.
        writeTo(metricSnapshot, recordListener, out, DataPoolIdProvider.NO_POOL);
    }

    protected void writeTo(MetricSnapshot metricSnapshot, EventRecorder.RecordListener recordListener,
                           DataOutputStream out, DataPoolIdProvider dataPoolIdProvider) throws IOException {
        for (BaseProbeEvent record : records) {
            // Each record is preceded by true, and no end marker is written here.
            out.writeBoolean(true);
            record.write(out, metricSnapshot, dataPoolIdProvider);
            if (recordListener != null) {
                // The listener sees each record after it is written, then its secondary events;
                // with no listener only the writing happens.
                recordListener.accept(record);
                SecondaryEvent[] secondaryEvents = record.getSecondary();
                if (secondaryEvents != null) {
                    for (SecondaryEvent secondaryEvent : secondaryEvents) {
                        recordListener.accept(secondaryEvent);
                    }
                }
            }
        }
    }

    private static class InterningRecordBuffer extends RecordBuffer implements StringSink<RuntimeException> {
        private final int layer;
        /**
         * Maps each distinct text to the instance seen first, so equal texts can share one String.
         */
        private final Map<String, String> strings = new HashMap<String, String>();
        /**
         * The total length of all cached strings
         */
        private int count = 0;

        public InterningRecordBuffer(List<BaseProbeEvent> records, int layer) {
            super(records);
            this.layer = layer;
        }

        @Override
        public void addAll(RecordBuffer that) {
            for (BaseProbeEvent r : that.records) {
                // The other buffer's records are interned before being added, so their messages
                // are changed in place too.
                internStrings(r, layer, strings, this);
            }
            super.addAll(that);
        }

        @Override
        public void add(BaseProbeEvent r) {
            internStrings(r, layer, strings, this);
            super.add(r);
        }

        @Override
        public boolean reserve(int recordCount, int cumulatedStrings) {
            // The buffer is also full when the cached text length passes the string budget, e.g.
            // count 1001 against 1000.
            return super.reserve(recordCount, cumulatedStrings) || count > cumulatedStrings;
        }

        @Override
        public void writeTo(MetricSnapshot metricSnapshot, EventRecorder.RecordListener recordListener, DataOutputStream out) throws IOException {
            DataPoolIdProvider dataPoolIdProvider = writeStrings(out)::getInt;
            // Pool entries are written first so each record can refer to them by id; byte 104 then
            // follows the records.
            writeTo(metricSnapshot, recordListener, out, dataPoolIdProvider);

            out.writeByte(104);
        }

        @NotNull
        private IdMap<String> writeStrings(DataOutput out) throws IOException {
            // transfer collected strings
            IdMap<String> dataPool = new IdMap<String>();
            // Ids start at 1 and follow HashMap order; each distinct text is written once, tagged
            // with byte 103.
            int id = 1;
            for (String s : strings.keySet()) {
                dataPool.put(s, id);
                out.writeByte(103);
                out.writeInt(id);
                ProbeEntry.writeString(out, s, true);
                id++;
            }
            return dataPool;
        }

        @Override
        public void accept(String value) throws RuntimeException {
            // Called only for a text's first occurrence, so count sums distinct texts; e.g. "abc"
            // seen twice adds 3.
            count += value.length();
        }
    }

    public static <T extends Exception> void internStrings(BaseProbeEvent record, int layer, Map<String, String> strings,
                                                           StringSink<T> stringSink) throws T {
        // The value at layer must be a List or null, and null means there is nothing to intern.
        List stack = (List) record.valueAt(layer);
        if (stack == null) {
            return;
        }
        for (Object frame : stack) {
            if (frame instanceof ModelMessage) {
                ModelMessage message = (ModelMessage) frame;
                String text = message.getText();
                if (text != null && !text.isEmpty()) {
                    // For a repeat, putIfAbsent returns the cached instance, which replaces the
                    // message's text; a first occurrence is stored and reported to the sink.
                    // Non-message frames and null or empty texts are skipped.
                    String cachedText = strings.putIfAbsent(text, text);
                    if (cachedText != null) {
                        // was already cached
                        message.setText(cachedText);
                    }
                    else {
                        stringSink.accept(text);
                    }
                }
            }
        }
    }
}
