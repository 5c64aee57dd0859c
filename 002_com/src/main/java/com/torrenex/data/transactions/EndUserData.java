package com.torrenex.data.transactions;

import com.torrenex.agent.enduser.EndUserTransaction;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The end-user data of a time window, one entry per page.
 */
public class EndUserData implements Serializable {

	private final Map<String, EndUserTransaction> transactions = new LinkedHashMap<String, EndUserTransaction>();

	/**
	 * Adds the page to the entry of the same name, or as a new entry.
	 */
	public void add(EndUserTransaction transaction) {
		transactions.computeIfAbsent(transaction.getName(), name -> new EndUserTransaction(name, 0, 0, 0, 0)).add(transaction);
	}

	public Collection<EndUserTransaction> getTransactions() {
		return transactions.values();
	}
}
