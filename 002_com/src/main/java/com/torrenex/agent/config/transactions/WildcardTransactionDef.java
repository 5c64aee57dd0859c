package com.torrenex.agent.config.transactions;

import com.torrenex.agent.util.text.WildcardPattern;

import java.util.regex.Pattern;

/**
 * A transaction definition that applies to the names a wildcard pattern matches ('*' any text, '?' one character):
 * it names the transactions, sets their policy, or discards them.
 */
public class WildcardTransactionDef extends TransactionDef {
	private final String wildcard;
	private final Pattern pattern;
	private final boolean discard;
	private final boolean namingActive;
	private final boolean policyActive;

	public WildcardTransactionDef(TransactionType transactionType, Naming naming, String group, String wildcard, boolean discard,
			boolean namingActive, boolean policyActive) {
		super(transactionType, naming, group);
		this.wildcard = wildcard;
		this.pattern = Pattern.compile(WildcardPattern.toRegex(wildcard, true));
		this.discard = discard;
		this.namingActive = namingActive;
		this.policyActive = policyActive;
	}

	public boolean matches(String name) {
		return pattern.matcher(name).matches();
	}

	/**
	 * @return <code>true</code> if the pattern is "*", which matches every name.
	 */
	public boolean isMatchesAll() {
		return wildcard.trim().equals("*");
	}

	public boolean isDiscard() {
		return discard;
	}

	public boolean isNamingActive() {
		return namingActive;
	}

	public boolean isPolicyActive() {
		return policyActive;
	}
}
