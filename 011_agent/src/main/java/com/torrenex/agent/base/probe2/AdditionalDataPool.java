package com.torrenex.agent.base.probe2;

import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.common.collections.IntMap;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The payloads a reader of probe data resolves by id (and, in streams before version 30, by
 * name): the entries that {@code RecordStore.writeUnsent} wrote beside the nodes and events.
 */
public class AdditionalDataPool {

	private final IntMap<Object> byId = new HashIntMap<>();
	private final Map<String, Object> byName = new HashMap<>();

	public void add(ProbeEntry entry) {
		byId.put(entry.getEntryId(), entry);
		byName.put(entry.getEntryName(), entry);
	}

	/**
	 * Reads entries in the framing of {@code RecordStore.writeUnsent}: true, id and name per entry,
	 * false at the end.
	 */
	public void read(DataInput in) throws IOException {
		while (in.readBoolean()) {
			int id = in.readInt();
			add(new ProbeEntry(id, in.readUTF()));
		}
	}

	/**
	 * Null for an id that was never added.
	 */
	public Object lookup(int id) {
		return byId.get(id);
	}

	/**
	 * The entry of that name, or the name itself.
	 */
	public Object lookupName(String name) {
		Object value = byName.get(name);
		return value == null ? name : value;
	}

	public Object getDescriptor(int id) {
		return lookup(id);
	}

	public String getFromAdditionalDataPool(int id) {
		Object value = lookup(id);
		return value == null ? null : value.toString();
	}
}
