package com.torrenex.agent.payload;

import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.sampling.SamplingLock;
import com.torrenex.agent.transfer.SerializationContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A payload with the payloads of the entries that were sampled into it.
 */
public class PayloadLookup extends EventPayload {

	private final Map<EventPayload, EventPayload> entries = new LinkedHashMap<EventPayload, EventPayload>();

	/**
	 * Adds the entries, each as the scratch payload updated from it, to the equal ones here, else as copies.
	 */
	public void addEntries(Collection<BaseEntry> added, EventPayload scratch, SamplingLock sync) {
		for (BaseEntry entry : added) {
			addTo(entries, scratch.update(entry, null), sync);
		}
	}

	public Collection<EventPayload> getEntries() {
		return entries.keySet();
	}

	@Override
	protected EventPayload newInstance() {
		return new PayloadLookup();
	}

	@Override
	public EventPayload copy() {
		PayloadLookup copy = (PayloadLookup) super.copy();
		for (EventPayload entry : entries.keySet()) {
			addTo(copy.entries, entry, null);
		}
		return copy;
	}

	@Override
	public void merge(EventPayload other) {
		super.merge(other);
		if (other instanceof PayloadLookup) {
			for (EventPayload entry : ((PayloadLookup) other).entries.keySet()) {
				addTo(entries, entry, null);
			}
		}
	}

	@Override
	public int assignLookupIds(Map<String, Integer> ids, int id) {
		id = super.assignLookupIds(ids, id);
		for (EventPayload entry : entries.keySet()) {
			id = entry.assignLookupIds(ids, id);
		}
		return id;
	}

	@Override
	public void write(SerializationContext context, DataOutputStream out) throws IOException {
		super.write(context, out);
		out.writeInt(entries.size());
		for (EventPayload entry : entries.keySet()) {
			entry.write(context, out);
		}
	}

	@Override
	public void read(SerializationContext context, DataInputStream in) throws IOException {
		super.read(context, in);
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			EventPayload entry = new EventPayload();
			entry.read(context, in);
			addTo(entries, entry, null);
		}
	}
}
