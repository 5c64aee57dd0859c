package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.transactions.naming.UrlParameterElement;
import com.torrenex.agent.config.transactions.naming.UrlSegmentsElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A definition of web transactions: the request URIs (with their query) that a pattern matches. A matching
 * definition discards the request, or names it, gives it its policy, or both.
 */
public class WebTransactionDef extends TransactionDef {

	private final Pattern pattern;
	private final boolean discard;
	private final boolean namingActive;
	private final boolean policyActive;

	public WebTransactionDef(String regex, Naming naming, boolean discard, boolean namingActive, boolean policyActive) {
		super(TransactionType.WEB, naming, null);
		this.pattern = Pattern.compile(regex);
		this.discard = discard;
		this.namingActive = namingActive;
		this.policyActive = policyActive;
	}

	/**
	 * The matcher of the whole URI, null if it doesn't match.
	 */
	public Matcher matchesWithMatcher(String requestUri) {
		Matcher matcher = pattern.matcher(requestUri);
		return matcher.matches() ? matcher : null;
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

	/**
	 * A request as the naming elements of web transactions see it.
	 */
	public static class WebTransactionEnvironment implements UrlSegmentsElement.TransactionEnvironment, UrlParameterElement.TransactionEnvironment {
		private final String url;
		private final String queryString;

		public WebTransactionEnvironment(Matcher matcher, String url, String queryString) {
			this.url = url;
			this.queryString = queryString;
		}

		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public String getQueryString() {
			return queryString == null ? "" : queryString;
		}
	}
}
