package com.torrenex.agent.core.probe3.telemetry;

import com.torrenex.agent.cache.HotspotRecorder;
import com.torrenex.agent.core.probe3.tracking.CallFrame;
import com.torrenex.agent.io.PointerInput;
import com.torrenex.agent.probe3.MetaLookupByName;
import com.torrenex.agent.probe3.ProbeRecord;
import com.torrenex.agent.telemetry.model.ChartDescriptor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

/**
 * An object that a probe tracks (a control object such as a file or a connection) with what was recorded
 * for it: its description, the events per slot, the marks per marker and its open time.
 */
public class TrackedValue {

	private int id;
	private Object value;
	private boolean recorded;
	private boolean stale;
	private long openTime;
	private long closeTime;
	private long lastSample;
	private int size;
	private Object[] arguments;
	private int[] slots = new int[1];
	private long[] slotTimes = new long[1];
	private int[] marks = new int[13];
	private HotspotRecorder recorder;

	public TrackedValue() {
	}

	public TrackedValue(int id, ChartDescriptor config) {
		this.id = id;
		int count = config == null ? 1 : Math.max(1, config.getIds().length);
		slots = new int[count];
		slotTimes = new long[count];
	}

	public int getId() {
		return id;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The value is opened: the frame describes it.
	 */
	public void enter(CallFrame frame) {
		value = frame.getValue() != null ? frame.getValue() : frame.getName();
		openTime = frame.getTime();
		recorded = true;
		stale = false;
	}

	public void exit(CallFrame frame) {
		closeTime = frame.getTime();
		stale = true;
	}

	public void bind(HotspotRecorder recorder) {
		this.recorder = recorder;
	}

	public boolean isStale() {
		return stale;
	}

	public boolean isRecorded() {
		return recorded;
	}

	public void mark(int marker) {
		if (marker >= marks.length) {
			int[] grown = new int[marker + 1];
			System.arraycopy(marks, 0, grown, 0, marks.length);
			marks = grown;
		}
		marks[marker]++;
	}

	/**
	 * An event of the value in a slot; with timing its duration is added.
	 */
	public void record(CallFrame event, int slot, int stackSize, boolean timing) {
		if (slot < slots.length) {
			slots[slot] += event.getAmount();
			if (timing) {
				slotTimes[slot] += event.getDuration();
			}
		}
	}

	public void sample(long time, boolean timing) {
		lastSample = time;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}

	/**
	 * The id, the description (its symbol recorded), the open and close times and the slot values.
	 */
	public void write(DataOutputStream out, ChartDescriptor config, Set<ProbeRecord> recorded, boolean snapshot)
			throws IOException {
		out.writeInt(id);
		ProbeRecord.writeString(out, value == null ? null : value.toString());
		out.writeLong(openTime);
		out.writeLong(closeTime);
		out.writeInt(size);
		out.writeInt(slots.length);
		for (int i = 0; i < slots.length; i++) {
			out.writeInt(slots[i]);
			out.writeLong(slotTimes[i]);
		}
	}

	public void read(PointerInput in, MetaLookupByName cache, ReadSettings settings, int version) throws IOException {
		id = in.readInt();
		value = in.readUTF();
		openTime = in.readLong();
		closeTime = in.readLong();
		size = in.readInt();
		slots = new int[in.readInt()];
		slotTimes = new long[slots.length];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = in.readInt();
			slotTimes[i] = in.readLong();
		}
		recorded = true;
	}
}
