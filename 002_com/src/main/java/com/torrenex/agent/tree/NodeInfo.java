package com.torrenex.agent.tree;

import com.torrenex.agent.config.transactions.TransactionType;

/**
 * The identity of a transaction in the agent: its name and type. The agent registers one instance per
 * identity; a scratch instance that is updated in place serves as the key of the lookups.
 */
public class NodeInfo {

	private String name;
	private int typeId;
	private long methodId;

	public NodeInfo() {
	}

	public NodeInfo(NodeInfo other) {
		this.name = other.name;
		this.typeId = other.typeId;
	}

	public NodeInfo update(String name, int typeId) {
		this.name = name;
		this.typeId = typeId;
		return this;
	}

	public String getName() {
		return name;
	}

	public TransactionType getType() {
		return TransactionType.getById(typeId);
	}

	/**
	 * The name as a user sees it.
	 */
	public String getDisplayName() {
		return name;
	}

	/**
	 * The id of the transaction in the native sampling, 0 until it is asked for.
	 */
	public long getMethodId() {
		return methodId;
	}

	public void setMethodId(long methodId) {
		this.methodId = methodId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NodeInfo)) {
			return false;
		}
		NodeInfo that = (NodeInfo) o;
		return typeId == that.typeId && (name == null ? that.name == null : name.equals(that.name));
	}

	@Override
	public int hashCode() {
		return 31 * (name == null ? 0 : name.hashCode()) + typeId;
	}

	@Override
	public String toString() {
		return getType() + " " + name;
	}
}
