package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.core.io.DataReader;
import com.torrenex.agent.core.probe.ModelFactory;
import com.torrenex.agent.core.probe.ObjectRef;
import com.torrenex.agent.core.probe.ProbeRecording;
import com.torrenex.agent.core.probe.event.RecordedEntry;
import com.torrenex.agent.core.probe.data.StackWriter;
import com.torrenex.agent.core.probe.data.StringRegistry;
import com.torrenex.agent.core.probe.recording.listener.MarkListener;
import com.torrenex.agent.core.util.collection.map.ObjectMap;
import com.torrenex.agent.core.util.collection.map.StringLookup;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the recorded probe entries in memory so that they can be filtered.
 */
public class ProbeRecords implements ProbeRecording.RecordingListener {

    protected List<RecordedEntry> entries = new ArrayList<RecordedEntry>();

    public void read(DataReader inputStream, StringLookup stringCache, ModelFactory modelFactory, int version) throws IOException {
        // For streams below version 47 nothing is read and the list stays as it was. Each read
        // appends, so reading twice accumulates entries.
        if (version >= 47) {
            StackWriter stackWriter = new StackWriter(inputStream, version);
            // Every entry is preceded by a true marker, and a false marker ends the list, matching
            // write.
            while (inputStream.readBoolean()) {
                RecordedEntry entry = RecordedEntry.read(inputStream, stringCache, modelFactory, stackWriter, version);
                entries.add(entry);
            }
        }
    }

    public void write(DataOutputStream dataOutputStream, byte[] refIds, MarkListener markListener, StringRegistry stringCache, ObjectMap<ObjectRef> objectMap, long timeStamp) throws IOException {
        // The layout is the header, then each entry prefixed by true, then a closing false. An
        // empty list writes only the header and false.
        StackWriter.writeHeader(stringCache, dataOutputStream);
        for (RecordedEntry recordedEntry : entries) {
            dataOutputStream.writeBoolean(true);
            recordedEntry.write(dataOutputStream, refIds, stringCache, objectMap);
            // The mark listener is optional and is called after each entry is written.
            if (markListener != null) {
                markListener.mark(recordedEntry);
            }
        }
        dataOutputStream.writeBoolean(false);
    }

	/**
	 * This returns the live list, so changes made through it alter what write emits.
	 */
	public List<RecordedEntry> getEntries() {
		return entries;
	}
	
}
