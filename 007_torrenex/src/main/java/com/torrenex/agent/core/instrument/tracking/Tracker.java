package com.torrenex.agent.core.instrument.tracking;

import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.probe3.telemetry.ReadSettings;
import com.torrenex.agent.core.probe3.tracking.CallFrame;
import com.torrenex.agent.core.telemetry.data.ValueType;
import com.torrenex.agent.core.util.collections.LookupTable;
import com.torrenex.agent.io.PointerInput;
import com.torrenex.agent.probe2.Arguments;
import com.torrenex.agent.probe3.MetaLookupByName;
import com.torrenex.agent.probe3.ProbeRecord;
import com.torrenex.agent.telemetry.model.ChartDescriptor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

/**
 * An event that a probe tracks for an entry: its kind, a description and the events nested in it.
 */
public class Tracker extends BaseEntry implements Arguments {

	private int kind;
	private String description;
	private Tracker[] events;
	private Object[] values = new Object[0];

	protected Tracker(int kind) {
		this.kind = kind;
	}

	/**
	 * A new event of that kind; the value type and sort order of the probe's chart are the frame's own.
	 */
	public static Tracker create(int kind, boolean sorted, ValueType valueType, boolean open) {
		return new CallFrame(kind);
	}

	public int getKind() {
		return kind;
	}

	/**
	 * The id of the event's symbol.
	 */
	public int getId() {
		return getRecord().getId();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(CalleeProbe probe, String description) {
		this.description = description;
	}

	/**
	 * Names the event after a tracked name of the probe.
	 */
	public void track(CalleeProbe probe, String name) {
		setName(probe, name);
	}

	@Override
	public Arguments withValues(Object[] values) {
		this.values = values == null ? new Object[0] : values;
		return this;
	}

	@Override
	public int count() {
		return values.length;
	}

	public Tracker[] getEvents() {
		return events;
	}

	/**
	 * The kind, the symbol (recorded in the set of symbols to send), the count and the description; then the
	 * nested events.
	 */
	public void writeTo(DataOutputStream out, byte[] buffer, ChartDescriptor config, Set<ProbeRecord> recorded)
			throws IOException {
		out.writeInt(kind);
		ProbeRecord record = getRecord();
		recorded.add(record);
		out.writeInt(record.getId());
		out.writeInt(getCount());
		out.writeUTF(description == null ? "" : description);
		out.writeInt(events == null ? 0 : events.length);
		if (events != null) {
			for (Tracker event : events) {
				event.writeTo(out, buffer, config, recorded);
			}
		}
	}

	/**
	 * Reads what writeTo wrote, the symbols resolved through the lookup.
	 */
	public static Tracker read(PointerInput in, LookupTable lookup, MetaLookupByName cache, ReadSettings settings,
			int version) throws IOException {
		Tracker tracker = new CallFrame(in.readInt());
		ProbeRecord record = cache.findById(in.readInt());
		tracker.enter(null, record == null ? null : record.getName());
		tracker.setCount(in.readInt());
		tracker.description = in.readUTF();
		int nested = in.readInt();
		if (nested > 0) {
			tracker.events = new Tracker[nested];
			for (int i = 0; i < nested; i++) {
				tracker.events[i] = read(in, lookup, cache, settings, version);
			}
		}
		return tracker;
	}
}
