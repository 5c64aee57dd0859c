package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.base.probe2.ProbeEntry;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TraceNode;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * A node of a probe's call tree or hotspot list: a payload (usually a {@link ProbeEntry}), a call
 * count, the call tree it belongs to and its times.
 * <p>
 * Times by kind: 1 run time, 2 block time, 3 net time, 4 wait time (the measured duration).
 * Subclasses add kinds from 10 on. The payload arrays filled by the native agent hold, by index:
 * 0 tree id, 1 timestamp, 2 run time, 3 wait time, 4 block time, 5 net time, 6 start time.
 * <p>
 * Wire format of {@link #write}: short type code (synthetic codes shifted below -10000), int
 * payload entry id, int count, long tree id, long timestamp, run, wait, block, net and start
 * time; subclasses append their fields.
 */
public class MetricsNode implements Cloneable {

	public static final int KIND_RUN = 1;
	public static final int KIND_BLOCK = 2;
	public static final int KIND_NET = 3;
	public static final int KIND_WAIT = 4;

	protected Object payload;
	protected int count;
	protected int treeId;
	protected long timestamp;
	protected long runTime;
	protected long waitTime;
	protected long blockTime;
	protected long netTime;
	protected long startTime;

	private boolean synthetic;
	private long requestedTreeId;
	private boolean deferredPayload;
	private Object attachedValue;

	protected MetricsNode() {
	}

	/**
	 * A node for one call of the payload.
	 */
	public MetricsNode(Object payload) {
		this.payload = payload;
		this.count = 1;
	}

	public MetricsNode(Object payload, long waitTime, int count, int treeId) {
		this.payload = payload;
		this.waitTime = waitTime;
		this.count = count;
		this.treeId = treeId;
	}

	/**
	 * The payload is the probe's descriptor for the name.
	 */
	public MetricsNode(ProbeContext context, String name) {
		this(ProbeRegistry.getDescriptor((Object) name));
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	/**
	 * The payload becomes the probe's descriptor for the name.
	 */
	public void setPayloadByName(ProbeContext context, String name) {
		this.payload = ProbeRegistry.getDescriptor((Object) name);
	}

	/**
	 * The payload as a registered entry.
	 */
	public ProbeEntry getPayloadNode() {
		return ProbeRegistry.getDescriptor(payload);
	}

	public String getDescription() {
		return payload == null ? null : payload.toString();
	}

	public boolean payloadEquals(MetricsNode other) {
		Object otherPayload = other.getPayload();
		if (payload == null || otherPayload == null) {
			return payload == otherPayload;
		}
		return payload.equals(otherPayload) || String.valueOf(payload).equals(String.valueOf(otherPayload));
	}

	public int getTypeCode() {
		return 0;
	}

	/**
	 * The node class in the stream: 1 plain, 2 with children, 3 and 4 with extra times.
	 */
	public int getTypeId() {
		return 1;
	}

	public Collection<? extends MetricsNode> getChildren() {
		return null;
	}

	public boolean isRoot() {
		return payload == null;
	}

	public boolean isSynthetic() {
		return synthetic;
	}

	/**
	 * Marks the node as synthetic: its time is not its own.
	 */
	public void removeSelfTime() {
		synthetic = true;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getTreeId() {
		return treeId;
	}

	public void setTreeId(int treeId) {
		this.treeId = treeId;
	}

	public long getRequestedTreeId() {
		return requestedTreeId;
	}

	public void setRequestedTreeId(long requestedTreeId) {
		this.requestedTreeId = requestedTreeId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getRunTime() {
		return runTime;
	}

	public void setRunTime(long runTime) {
		this.runTime = runTime;
	}

	public long getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

	public long getBlockTime() {
		return blockTime;
	}

	public void setBlockTime(long blockTime) {
		this.blockTime = blockTime;
	}

	public long getNetTime() {
		return netTime;
	}

	public void setNetTime(long netTime) {
		this.netTime = netTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public boolean isDeferredPayload() {
		return deferredPayload;
	}

	public void setDeferredPayload(boolean deferredPayload) {
		this.deferredPayload = deferredPayload;
	}

	public Object getAttachedValue() {
		return attachedValue;
	}

	/**
	 * Returns this node, which then becomes the current node of the caller.
	 */
	public MetricsNode setAttachedValue(Object value) {
		this.attachedValue = value;
		return this;
	}

	public long getTimeOfKind(int kind) {
		switch (kind) {
		case KIND_RUN:
			return runTime;
		case KIND_BLOCK:
			return blockTime;
		case KIND_NET:
			return netTime;
		case KIND_WAIT:
			return waitTime;
		default:
			return 0;
		}
	}

	public void setTimeOfKind(int kind, long value) {
		switch (kind) {
		case KIND_RUN:
			runTime = value;
			break;
		case KIND_BLOCK:
			blockTime = value;
			break;
		case KIND_NET:
			netTime = value;
			break;
		case KIND_WAIT:
			waitTime = value;
			break;
		default:
			break;
		}
	}

	public int getCountOfKind(int kind) {
		return count;
	}

	/**
	 * Sets the time of a kind together with the number of calls it covers.
	 */
	public void setKindWithExtra(int kind, long value, int calls) {
		setTimeOfKind(kind, value);
		count = calls;
	}

	/**
	 * Adds the times and the count of another node.
	 */
	public void accumulate(MetricsNode n) {
		runTime += n.runTime;
		waitTime += n.waitTime;
		blockTime += n.blockTime;
		netTime += n.netTime;
		count += n.count;
	}

	public synchronized void accumulateSync(MetricsNode n) {
		runTime += n.runTime;
		waitTime += n.waitTime;
		blockTime += n.blockTime;
		netTime += n.netTime;
		count += n.count;
	}

	/**
	 * Adds the times of another node multiplied by the scale, each product truncated toward zero.
	 * The count is left to addCount.
	 */
	public void addScaled(MetricsNode add, double scale) {
		runTime += (long) (add.runTime * scale);
		waitTime += (long) (add.waitTime * scale);
		blockTime += (long) (add.blockTime * scale);
		netTime += (long) (add.netTime * scale);
	}

	public void addCount(MetricsNode add) {
		count += add.count;
	}

	public void subtractNode(MetricsNode sub) {
		runTime -= sub.runTime;
		waitTime -= sub.waitTime;
		blockTime -= sub.blockTime;
		netTime -= sub.netTime;
	}

	public void subtractCount(MetricsNode sub) {
		count -= sub.count;
	}

	public void scale(double factor) {
		runTime *= factor;
		waitTime *= factor;
		blockTime *= factor;
		netTime *= factor;
	}

	/**
	 * Clears times and count and returns this node.
	 */
	public MetricsNode reset() {
		runTime = 0;
		waitTime = 0;
		blockTime = 0;
		netTime = 0;
		count = 0;
		return this;
	}

	/**
	 * All fields of a payload array from the native agent.
	 */
	public void loadFields(long[] info) {
		treeId = (int) info[0];
		timestamp = info[1];
		runTime = info[2];
		waitTime = info[3];
		blockTime = info[4];
		netTime = info[5];
		startTime = info[6];
	}

	/**
	 * The tree id and the times of a payload array; timestamp and start time stay.
	 */
	public void loadRuntimeFields(long[] info) {
		treeId = (int) info[0];
		runTime = info[2];
		waitTime = info[3];
		blockTime = info[4];
		netTime = info[5];
	}

	/**
	 * Adds the times of a payload array; a marked array also sets the tree id.
	 */
	public void applyDelta(long[] info, boolean marked) {
		if (marked) {
			treeId = (int) info[0];
		}
		applyDeltaNoTree(info);
	}

	public void applyDeltaNoTree(long[] info) {
		runTime += info[2];
		waitTime += info[3];
		blockTime += info[4];
		netTime += info[5];
	}

	/**
	 * Takes the call site (as the tree id) and the start time of a transaction found by the agent.
	 */
	public void loadFromRecord(TraceNode record) {
		treeId = record.getSiteId();
		startTime = record.getStartTime();
	}

	/**
	 * Points the payload at the entry registered under its name, if there is one.
	 */
	public void resolveDescriptors(Map<String, ProbeEntry> entries) {
		if (payload != null) {
			ProbeEntry entry = entries.get(payload.toString());
			if (entry != null) {
				payload = entry;
			}
		}
	}

	public void applyAliases(Map<String, ProbeEntry> aliases) {
		resolveDescriptors(aliases);
	}

	public void collectPayloads(Map<String, ProbeEntry> col) {
		if (payload != null) {
			col.put(payload.toString(), getPayloadNode());
		}
	}

	public void write(DataOutput dos, boolean forwarded) throws IOException {
		int typeCode = getTypeCode();
		dos.writeShort(isSynthetic() ? typeCode - 10000 : typeCode);
		dos.writeInt(getPayloadNode().getEntryId());
		dos.writeInt(count);
		dos.writeLong(treeId);
		dos.writeLong(timestamp);
		dos.writeLong(runTime);
		dos.writeLong(waitTime);
		dos.writeLong(blockTime);
		dos.writeLong(netTime);
		dos.writeLong(startTime);
	}

	/**
	 * Writes the node class and the node with its children, and hands the payload entries of the
	 * tree to the processed set, which writes their names once.
	 */
	public void writeTree(DataOutputStream out, int type, RecordStore processedSet) throws IOException {
		addPayloads(this, processedSet);
		out.writeByte(getTypeId());
		write(out, true);
	}

	private static void addPayloads(MetricsNode node, RecordStore processedSet) throws IOException {
		processedSet.accept(node.getPayloadNode());
		Collection<? extends MetricsNode> children = node.getChildren();
		if (children != null) {
			for (MetricsNode child : children) {
				addPayloads(child, processedSet);
			}
		}
	}

	/**
	 * Equal nodes stand for the same payload and type code in the same tree and thread
	 * (timestamp).
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MetricsNode)) {
			return false;
		}
		MetricsNode n = (MetricsNode) o;
		return getTypeCode() == n.getTypeCode() && treeId == n.treeId && timestamp == n.timestamp && payloadEquals(n);
	}

	@Override
	public int hashCode() {
		return 29 * (29 * (payload != null && payload.toString() != null ? payload.toString().hashCode() : 0) + getTypeCode()) + treeId;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + getDescription() + ", type=" + getTypeCode() + ", count=" + count + ", tree=" + treeId + "}";
	}
}
