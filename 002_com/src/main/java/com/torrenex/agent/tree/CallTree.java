package com.torrenex.agent.tree;

import com.torrenex.agent.payload.EventPayload;
import com.torrenex.agent.sampling.SamplingLock;
import com.torrenex.agent.util.Comparables;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the agent's transaction tree: a transaction (its registered name and type) under a policy,
 * with its calls, their total time and the payloads that probes recorded in it. Identity and policy make a
 * node's key among its siblings; a node can serve as a reused lookup key through keyFor.
 */
public class CallTree extends TreeNode<CallTree> {

	private NodeInfo info;
	private String policyType;
	private long count;
	private long time;
	private Map<EventPayload, EventPayload> payloads;

	/**
	 * Sets the key of this node, which then finds the equal child.
	 */
	public CallTree keyFor(NodeInfo info, String policyType) {
		this.info = info;
		this.policyType = policyType;
		return this;
	}

	public CallTree getChild(CallTree key) {
		return children == null ? null : children.get(key);
	}

	/**
	 * A new child with the key's identity and policy.
	 */
	public CallTree createChild(CallTree key) {
		CallTree child = createChildInt(key);
		add(child);
		return child;
	}

	@Override
	protected CallTree createChildInt(CallTree template) {
		CallTree child = new CallTree();
		if (template != null) {
			child.info = template.info;
			child.policyType = template.policyType;
		}
		return child;
	}

	public NodeInfo getInfo() {
		return info;
	}

	public String getName() {
		return info == null ? null : info.getName();
	}

	public String getPolicyTypeString() {
		return policyType;
	}

	public long getCount() {
		return count;
	}

	public void addCount(long count) {
		this.count += count;
	}

	public long getTime() {
		return time;
	}

	public void addTime(long time) {
		this.time += time;
	}

	/**
	 * Adds the payload to the equal one of this node, else a copy of it if the budget admits a new one;
	 * returns the payload that holds it.
	 */
	public EventPayload addPayload(EventPayload payload, SamplingLock sync) {
		if (payloads == null) {
			payloads = new LinkedHashMap<EventPayload, EventPayload>();
		}
		return EventPayload.addTo(payloads, payload, sync);
	}

	public Collection<EventPayload> getPayloads() {
		return payloads == null ? Collections.<EventPayload>emptySet() : payloads.keySet();
	}

	/**
	 * Adds the calls, time and payloads of the other node, and then empties it: its data counts here only.
	 */
	void takeData(CallTree other) {
		count += other.count;
		time += other.time;
		for (EventPayload payload : other.getPayloads()) {
			addPayload(payload, null);
		}
		other.count = 0;
		other.time = 0;
		other.payloads = null;
	}

	/**
	 * No calls, time, payloads or children.
	 */
	boolean isEmpty() {
		return count == 0 && time == 0 && payloads == null && getChildCount() == 0;
	}

	void clearChildren() {
		children = null;
	}

	/**
	 * Takes over the node of a transaction that is still running, whose data have been consumed, as a child
	 * of this new root: its running transactions go on recording into it.
	 */
	public void copyFrom(CallTree running) {
		add(running);
	}

	@Override
	public int compareTo(CallTree o) {
		return Comparables.compare(getName(), o.getName());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CallTree)) {
			return false;
		}
		CallTree that = (CallTree) o;
		return (info == null ? that.info == null : info.equals(that.info))
				&& (policyType == null ? that.policyType == null : policyType.equals(that.policyType));
	}

	@Override
	public int hashCode() {
		return 31 * (info == null ? 0 : info.hashCode()) + (policyType == null ? 0 : policyType.hashCode());
	}

	/**
	 * The tree a node a line: name, policy, calls and time in nanoseconds, then the payloads.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		visit(true, new TreePrinter(sb) {
			@Override
			protected void appendInfo(Appendable appendable, TreeNode node) throws IOException {
				CallTree tree = (CallTree) node;
				appendable.append(tree.info == null ? "root" : tree.info + " [" + tree.policyType + "]: " + tree.count + " calls, " + tree.time + " ns");
			}

			@Override
			protected java.util.List getAdditionalLines(TreeNode node) {
				return new java.util.ArrayList<EventPayload>(((CallTree) node).getPayloads());
			}
		});
		return sb.toString();
	}
}
