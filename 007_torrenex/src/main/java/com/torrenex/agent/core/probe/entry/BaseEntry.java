package com.torrenex.agent.core.probe.entry;

import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.probe2.ProbeContext;
import com.torrenex.agent.probe2.ProbeNode;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.probe3.ProbeRecord;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An entry that a probe records: a named event of a probe (its id), with its symbol, call count, completed
 * calls (size) and their timings, and the call frame it was recorded in. Entries of the same probe, name and
 * key are aggregated into one by merge.
 */
public class BaseEntry implements ProbeNode, Cloneable {

	/** The timing index of the total duration in milliseconds. */
	public static final int DURATION = 4;

	protected CalleeProbe owner;
	private String name;
	private int probeId;
	private ProbeRecord symbol;
	private int count = 1;
	private int size;
	private long[] timings = new long[DURATION + 1];
	private long time = System.currentTimeMillis();
	private long start = System.nanoTime();
	private int key;
	private long[] frame;
	private Object value;
	private BaseEntry parent;

	public BaseEntry() {
	}

	public BaseEntry(String name) {
		this.name = name;
	}

	/**
	 * An entry for an object, such as a stream that a probe tracks.
	 */
	public BaseEntry(Object value) {
		this.value = value;
	}

	public BaseEntry(CalleeProbe probe, String name) {
		setup(probe, name);
	}

	/**
	 * Starts the entry anew for a probe and a name.
	 */
	public void setup(CalleeProbe probe, String name) {
		this.owner = probe;
		this.name = name;
		this.symbol = null;
		count = 1;
		size = 0;
		timings = new long[DURATION + 1];
		time = System.currentTimeMillis();
		start = System.nanoTime();
	}

	/**
	 * Ends a call: its duration is added and the completed calls counted.
	 */
	public void complete(CalleeProbe probe) {
		timings[DURATION] += (System.nanoTime() - start) / 1000000L;
		size++;
	}

	/**
	 * The probe id, by default the id of the owning probe.
	 */
	public int getProbeId() {
		if (probeId == 0 && owner != null) {
			return owner.getDepth();
		}
		return probeId;
	}

	public void setProbeId(int probeId) {
		this.probeId = probeId;
	}

	public CalleeProbe getOwner() {
		return owner;
	}

	public void setOwner(CalleeProbe owner) {
		this.owner = owner;
	}

	public void bind(CalleeProbe probe) {
		setOwner(probe);
	}

	public BaseEntry resolve(CalleeProbe probe) {
		setOwner(probe);
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(CalleeProbe probe, String name) {
		this.owner = probe;
		this.name = name;
		this.symbol = null;
	}

	/**
	 * The symbol of the name, assigned on first use.
	 */
	public Object getSymbol() {
		if (symbol == null) {
			symbol = ProbeControl.symbolFor(name);
		}
		return symbol;
	}

	public ProbeRecord getRecord() {
		return (ProbeRecord)getSymbol();
	}

	/**
	 * Takes the symbol of the name from a table that is being built.
	 */
	public void resolveSymbol(ConcurrentHashMap<String, ProbeRecord> symbols) {
		ProbeRecord record = symbols.get(name == null ? "<null>" : name);
		if (record != null) {
			symbol = record;
		}
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getSize() {
		return size;
	}

	public long getTiming(int index) {
		return timings[index];
	}

	public long getTime() {
		return time;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public void setFrame(long[] frame) {
		this.frame = frame.clone();
	}

	/**
	 * The frame holds the series code, the parent's code and the parent's id first.
	 */
	public long getSeriesCode() {
		return frame == null ? 0 : frame[0];
	}

	public long getParentCode() {
		return frame == null ? 0 : frame[1];
	}

	public int getParentId() {
		return frame == null ? 0 : (int)frame[2];
	}

	public void merge(BaseEntry other) {
		count += other.count;
		size += other.size;
		for (int i = 0; i < timings.length; i++) {
			timings[i] += other.timings[i];
		}
	}

	public void reset() {
		count = 0;
		size = 0;
		timings = new long[DURATION + 1];
	}

	/**
	 * The entries sampled into this one; none for a plain entry.
	 */
	public Collection<BaseEntry> getEntries() {
		return Collections.emptyList();
	}

	public void attach(BaseEntry parent) {
		this.parent = parent;
	}

	public void detach(BaseEntry parent) {
		if (this.parent == parent) {
			this.parent = null;
		}
	}

	@Override
	public Object clone() {
		try {
			BaseEntry copy = (BaseEntry)super.clone();
			copy.timings = timings.clone();
			copy.frame = frame == null ? null : frame.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The probe id, the symbol id, the count, the completed calls and their total duration.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(getProbeId());
		out.writeInt(getRecord().getId());
		out.writeInt(count);
		out.writeInt(size);
		out.writeLong(timings[DURATION]);
	}

	/**
	 * As write, then the time and, if asked for, the frame.
	 */
	public void writeFull(DataOutputStream out, boolean withFrame) throws IOException {
		write(out);
		out.writeLong(time);
		if (withFrame) {
			long[] f = frame == null ? new long[0] : frame;
			out.writeInt(f.length);
			for (long l : f) {
				out.writeLong(l);
			}
		}
	}

	@Override
	public void enter(ProbeContext context, String value) {
		this.name = value;
		this.symbol = null;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public ProbeNode open(ProbeContext context) {
		return context.startNode(name, this);
	}

	@Override
	public ProbeNode getParent() {
		return parent;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		BaseEntry that = (BaseEntry)o;
		return getProbeId() == that.getProbeId() && key == that.key && getParentId() == that.getParentId()
				&& (name == null ? that.name == null : name.equals(that.name));
	}

	@Override
	public int hashCode() {
		return 31 * (31 * getProbeId() + key) + (name == null ? 0 : name.hashCode());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + getProbeId() + ", " + name + ", count=" + count + ", frame="
				+ Arrays.toString(frame) + "}";
	}
}
