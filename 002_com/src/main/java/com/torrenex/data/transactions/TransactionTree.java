package com.torrenex.data.transactions;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.core.remote.site.CallSite;
import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.agent.policy.PolicyTypes;
import com.torrenex.agent.tree.policy.PolicyType;
import com.torrenex.agent.util.Comparables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A node of a transaction tree: a transaction, or a call that came in from another VM, with its calls
 * and total time, the payloads recorded in it and the call sites from which it called other VMs. The
 * root has no name. Name, type and policy make a node's identity among its siblings.
 */
public class TransactionTree extends TreeNode<TransactionTree> {

	private String name;
	private TransactionType transactionType;
	private String policyType;
	private long count;
	private long time;
	private Set<CallSite> callSites;
	private Map<Payload, Payload> payloads;

	public TransactionTree() {
	}

	public TransactionTree(String name, TransactionType transactionType, String policyType) {
		init(name, transactionType, policyType);
	}

	/**
	 * Sets the identity, so that one node can serve as the key of many lookups.
	 */
	public TransactionTree init(String name, TransactionType transactionType, String policyType) {
		this.name = name;
		this.transactionType = transactionType;
		this.policyType = policyType;
		return this;
	}

	/**
	 * The call site that a remote node is named by, or null for any other name.
	 */
	public static CallSite getCallSite(String info) {
		int colon = info == null ? -1 : info.indexOf(':');
		if (colon < 0) {
			return null;
		}
		try {
			return new CallSite(Long.parseLong(info.substring(0, colon)), Long.parseLong(info.substring(colon + 1)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected TransactionTree createChildInt(TransactionTree template) {
		return template == null ? new TransactionTree()
				: new TransactionTree(template.name, template.transactionType, template.policyType);
	}

	public String getName() {
		return name;
	}

	public String getInfo() {
		return name;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public TransactionInfo getTransactionInfo() {
		return new TransactionInfo(name, transactionType);
	}

	public String getPolicyTypeString() {
		return policyType;
	}

	/**
	 * The policy whose key the node keeps; an error node keeps the name of its error instead.
	 */
	public PolicyType getPolicyType() {
		return PolicyTypes.getPolicyType(policyType);
	}

	/**
	 * The policy's key, for an error node followed by the name of the error if withErrorName.
	 */
	public String getVerbosePolicyType(boolean withErrorName) {
		return PolicyTypes.getVerbosePolicyType(policyType, withErrorName, false);
	}

	public boolean isVm() {
		return transactionType == TransactionType.VM;
	}

	public boolean isExecutionSite() {
		return TransactionType.isRemote(transactionType);
	}

	public long getCount() {
		return count;
	}

	public void addCount(long count) {
		this.count += count;
	}

	/**
	 * The total time, that of the children included.
	 */
	public long getTime() {
		return time;
	}

	public void addTime(long time) {
		this.time += time;
	}

	/**
	 * Adds the time to this node and all its ancestors.
	 */
	public void addTimeRecursive(long time) {
		for (TransactionTree node = this; node != null; node = node.getParent()) {
			node.time += time;
		}
	}

	/**
	 * The time not spent in the children.
	 */
	public long getInherentTime() {
		long inherent = time;
		for (TransactionTree child : children()) {
			inherent -= child.time;
		}
		return inherent;
	}

	/**
	 * Sets calls and time to 0; children, payloads and call sites stay.
	 */
	public void clear() {
		count = 0;
		time = 0;
	}

	/**
	 * Null when the node has none.
	 */
	public Set<CallSite> getCallSites() {
		return callSites;
	}

	public void addCallSites(Collection<CallSite> sites) {
		if (sites != null && !sites.isEmpty()) {
			if (callSites == null) {
				callSites = new HashSet<CallSite>();
			}
			callSites.addAll(sites);
		}
	}

	public Set<Payload> getPayloads() {
		return payloads == null ? new HashSet<Payload>() : payloads.keySet();
	}

	public int getPayloadCount() {
		return payloads == null ? 0 : payloads.size();
	}

	/**
	 * Adds the payload to an equal one of this node, else a copy of it.
	 */
	public void addPayload(Payload payload) {
		if (payloads == null) {
			payloads = new HashMap<Payload, Payload>();
		}
		Payload existing = payloads.get(payload);
		if (existing == null) {
			existing = payload.copy();
			payloads.put(existing, existing);
		} else {
			existing.add(payload);
		}
	}

	/**
	 * Adds the calls, time and payloads of the other node, not its children.
	 */
	public void addData(TransactionTree other) {
		count += other.count;
		time += other.time;
		for (Payload payload : other.getPayloads()) {
			addPayload(payload);
		}
	}

	/**
	 * Removes the children without calls that have no children left, below them too if recursive.
	 */
	public void removeEmpty(boolean recursive) {
		for (TransactionTree child : new ArrayList<TransactionTree>(children())) {
			if (recursive) {
				child.removeEmpty(true);
			}
			if (child.count == 0 && child.getChildCount() == 0) {
				children.remove(child);
			}
		}
	}

	@Override
	public int compareTo(TransactionTree o) {
		return Comparables.compare(name, o.name);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TransactionTree)) {
			return false;
		}
		TransactionTree that = (TransactionTree) o;
		return Objects.equals(name, that.name) && transactionType == that.transactionType && Objects.equals(policyType, that.policyType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, transactionType, policyType);
	}
}
