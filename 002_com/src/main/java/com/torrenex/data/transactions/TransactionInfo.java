package com.torrenex.data.transactions;

import com.torrenex.agent.config.transactions.TransactionType;

import java.io.Serializable;
import java.util.Objects;

/**
 * A transaction by its name and type.
 */
public class TransactionInfo implements Serializable, Comparable<TransactionInfo> {

	private final String name;
	private final TransactionType type;

	public TransactionInfo(String name, TransactionType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public TransactionType getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TransactionInfo that = (TransactionInfo) o;
		return Objects.equals(name, that.name) && type == that.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type);
	}

	/**
	 * By name, then by type.
	 */
	@Override
	public int compareTo(TransactionInfo o) {
		int ret = name.compareTo(o.name);
		return ret != 0 ? ret : type.compareTo(o.type);
	}

	@Override
	public String toString() {
		return name;
	}
}
