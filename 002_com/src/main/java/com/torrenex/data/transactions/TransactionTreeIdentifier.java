/*
 * Adds a policy name to transaction info so that entries differing only by policy stay distinct:
 * equality, hashing and ordering all take the name into account after the base fields, and the
 * text form shows it as a bracketed prefix.
 */
package com.torrenex.data.transactions;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.policy.PolicyTypes;

/**
 * {@link TransactionInfo} supporting a policy name.
 */
public class TransactionTreeIdentifier extends TransactionInfo
{
	private final String policyName;

	/** Constructor */
	public TransactionTreeIdentifier(String data, TransactionType transactionType, String policyName)
	{
		super(data, transactionType);
		this.policyName = policyName;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		// Exact class match means a plain TransactionInfo never equals an identifier, even with
		// the same data and type.
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		TransactionTreeIdentifier that = (TransactionTreeIdentifier) o;

		if ((policyName != null) ? !policyName.equals(that.policyName) : that.policyName != null)
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + ((policyName != null) ? policyName.hashCode() : 0);
		return result;
	}

	@Override
	public int compareTo(TransactionInfo o)
	{
		int ret = super.compareTo(o);
		// The policy name only breaks ties of the base ordering. A missing policy name sorts
		// before any present one.
		if (ret == 0 && o instanceof TransactionTreeIdentifier)
		{
			TransactionTreeIdentifier other = (TransactionTreeIdentifier) o;
			if (policyName == null)
				return (other.policyName == null) ? ret : -1;
			if (other.policyName == null)
				return 1;
			ret = policyName.compareTo(other.policyName);
		}
		return ret;
	}

	@Override
	public String toString()
	{
		String policy = PolicyTypes.getVerbosePolicyType(policyName, true, true);
		String superString = super.toString();
		// A policy name that yields no verbose type gives the bare base text; otherwise the form
		// is "[policy] base".
		return policy == null ? superString : new StringBuilder().append("[").append(policy).append("] ").append(superString).toString();
	}
}
