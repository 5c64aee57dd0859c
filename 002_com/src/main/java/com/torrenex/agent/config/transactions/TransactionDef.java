package com.torrenex.agent.config.transactions;

import com.torrenex.annotation.ReentryInhibition;

import java.util.List;

/**
 * A transaction definition as the agent applies it: the type of the transactions it defines, how they are
 * named, the group it belongs to and the policy that judges them.
 */
public class TransactionDef {

	/**
	 * The policy of definitions whose transactions are not recorded at all.
	 */
	public static final PolicyDef DISCARD_POLICY_DEF = new PolicyDef();

	private final TransactionType transactionType;
	private final Naming naming;
	private final String group;
	private PolicyDef policy;

	public TransactionDef(TransactionType transactionType, Naming naming, String group) {
		this.transactionType = transactionType;
		this.naming = naming;
		this.group = group == null ? null : group.intern();
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public Naming getNaming() {
		return naming;
	}

	/**
	 * Interned, so that groups compare by identity.
	 */
	public String getUsedGroup() {
		return group;
	}

	public void setPolicy(PolicyDef policy) {
		this.policy = policy;
	}

	/**
	 * The policy for a transaction of this definition with that name, null if none.
	 */
	public PolicyDef findPolicyDef(String transactionName) {
		return policy;
	}

	/**
	 * The name that the elements give for the environment of a call.
	 */
	public static String getTransactionName(List<NamingElement> elements, Object env) {
		StringBuilder sb = new StringBuilder();
		try {
			for (NamingElement element : elements) {
				element.appendTo(sb, env);
			}
		} catch (EnvironmentException e) {
			return null;
		}
		return sb.toString();
	}

	/**
	 * How the transactions of a definition are named, and which calls inside one of them start no new one.
	 */
	public static class Naming {
		private final List<NamingElement> namingElements;
		private final ReentryInhibition reentryInhibition;

		public Naming(List<NamingElement> namingElements, ReentryInhibition reentryInhibition) {
			this.namingElements = namingElements;
			this.reentryInhibition = reentryInhibition;
		}

		public List<NamingElement> getNamingElements() {
			return namingElements;
		}

		public ReentryInhibition getReentryInhibition() {
			return reentryInhibition;
		}
	}
}
