package com.torrenex.agent.payload;

import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.sampling.SamplingLock;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.transfer.Transferable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * What a probe recorded in a transaction of the agent, such as a JDBC statement: the probe's id, the
 * description and the key (such as the connection), with the calls and their time. Payloads of equal id,
 * description and key are equal and merge, whether they hold sampled entries or not. On the wire the strings are ids of a name table that the
 * context holds as the attribute "payloadLookupMap".
 */
public class EventPayload implements Transferable {

	private int type;
	private String description;
	private String key;
	private long count;
	private long time;

	/**
	 * Sets this payload to the entry's values, so that one instance can serve as the key of many lookups.
	 */
	public EventPayload update(BaseEntry entry, String key) {
		this.type = entry.getProbeId();
		this.description = entry.getName();
		this.key = key;
		this.count = entry.getCount();
		this.time = entry.getTiming(BaseEntry.DURATION);
		return this;
	}

	public EventPayload copy() {
		return copyInto(newInstance());
	}

	/**
	 * This payload's values in the given one, which is returned.
	 */
	public EventPayload copyInto(EventPayload copy) {
		copy.type = type;
		copy.description = description;
		copy.key = key;
		copy.count = count;
		copy.time = time;
		return copy;
	}

	protected EventPayload newInstance() {
		return new EventPayload();
	}

	/**
	 * Adds the calls and time of an equal payload.
	 */
	public void merge(EventPayload other) {
		count += other.count;
		time += other.time;
	}

	/**
	 * Adds the payload to the equal one of the map, else a copy of it if the budget admits a new one; returns the
	 * payload that holds it.
	 */
	public static EventPayload addTo(Map<EventPayload, EventPayload> payloads, EventPayload payload, SamplingLock sync) {
		EventPayload existing = payloads.get(payload);
		if (existing != null) {
			existing.merge(payload);
			return existing;
		}
		if (sync != null && !sync.admit()) {
			return payload;
		}
		EventPayload copy = payload.copy();
		payloads.put(copy, copy);
		return copy;
	}

	/**
	 * Gives the strings of this payload ids in the name table, starting with id; returns the next free id.
	 */
	public int assignLookupIds(Map<String, Integer> ids, int id) {
		id = assignId(ids, description, id);
		return assignId(ids, key, id);
	}

	protected static int assignId(Map<String, Integer> ids, String s, int id) {
		if (s != null && !ids.containsKey(s)) {
			ids.put(s, id++);
		}
		return id;
	}

	@Override
	public void write(SerializationContext context, DataOutputStream out) throws IOException {
		@SuppressWarnings("unchecked")
		Map<String, Integer> ids = (Map<String, Integer>) context.getAttribute("payloadLookupMap");
		out.writeInt(type);
		out.writeInt(description == null ? 0 : ids.get(description));
		out.writeInt(key == null ? 0 : ids.get(key));
		out.writeLong(count);
		out.writeLong(time);
	}

	@Override
	public void read(SerializationContext context, DataInputStream in) throws IOException {
		@SuppressWarnings("unchecked")
		Map<Integer, String> names = (Map<Integer, String>) context.getAttribute("payloadLookupMap");
		type = in.readInt();
		description = names.get(in.readInt());
		key = names.get(in.readInt());
		count = in.readLong();
		time = in.readLong();
	}

	@Override
	public boolean isAvailable(SerializationContext context) {
		return true;
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getKey() {
		return key;
	}

	public long getCount() {
		return count;
	}

	public long getTime() {
		return time;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EventPayload)) {
			return false;
		}
		EventPayload that = (EventPayload) o;
		return type == that.type && (description == null ? that.description == null : description.equals(that.description))
				&& (key == null ? that.key == null : key.equals(that.key));
	}

	@Override
	public int hashCode() {
		return 31 * (31 * type + (description == null ? 0 : description.hashCode())) + (key == null ? 0 : key.hashCode());
	}

	@Override
	public String toString() {
		return description + (key == null ? "" : " (" + key + ")") + ": " + count + " calls, " + time + " ms";
	}
}
