/*
 * Starts an RMI transaction when an intercepted method is entered and ends it when the method
 * exits. On entry, the declaring class name is resolved against the configured RMI definitions.
 * The matched naming definition builds the transaction name from the class and method name, and
 * the matched policy definition, if any, picks a policy for that name. One shared instance serves
 * all interceptions, and setDefinitions swaps the whole matcher through a volatile field. onEnter
 * stores the new id in event.trackingId, and onExit ends a transaction only when that id is
 * nonzero.
 */
package com.torrenex.agent.transactions;

import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.probes.builtin.invocation.listeners.InterceptionEvent;
import com.torrenex.agent.base.probes.builtin.invocation.listeners.InterceptionListener;
import com.torrenex.agent.config.transactions.MethodInterceptionTransactionDef;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.RmiTransactionDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.integration.TransactionMatcher;
import com.torrenex.agent.recorder.TransactionRecorder;

import java.util.Collections;
import java.util.List;

/**
 * Method interceptor for tracking RMI methods.
 */
public class RmiTransactionTracker implements InterceptionListener {

	// ***************************************************************************
	// Static resources
	// ***************************************************************************

	/** The singleton instance */
	private static RmiTransactionTracker instance = new RmiTransactionTracker();

	// ***************************************************************************
	// Instance members
	// ***************************************************************************

	private volatile TransactionMatcher<RmiTransactionDef> rmiDefinitions = TransactionMatcher.of(Collections
			.<RmiTransactionDef> emptyList());

	// ***************************************************************************
	// Methods
	// ***************************************************************************

	public static RmiTransactionTracker getInstance() {
		return instance;
	}

	public void setDefinitions(List<RmiTransactionDef> definitions) {
		// A new matcher replaces the old one instead of changing it in place, so a concurrent
		// onEnter works on either the complete old set or the complete new set.
		rmiDefinitions = TransactionMatcher.of(definitions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onEnter(final ProbeBackend backend, final InterceptionEvent event) {
		// Only events without a tracking id are looked at; an event left at zero is ignored again
		// by onExit.
		if (event.trackingId == 0L) {

			TransactionMatcher.MatchResult matchResult = rmiDefinitions.resolve(event.method
					.getDeclaringClass().getName());
			// namingDef is null when no definition matches the class name, and then no transaction
			// is started.
			RmiTransactionDef def = (RmiTransactionDef) matchResult.namingDef;

			if (def != null) {
				// create environment
				MethodInterceptionTransactionDef.MethodInterceptionTransactionEnvironment env = new MethodInterceptionTransactionDef.MethodInterceptionTransactionEnvironment(
						event.method.getDeclaringClass().getName(), event.method.getName(), null, null);

				// The environment carries only the class and method name; its last two arguments
				// are null.
				String transactionName = MethodInterceptionTransactionDef.getTransactionName(def.getNaming()
						.getNamingElements(), env);

				// When no policy definition matched, policy stays null and is passed to
				// beginTransaction unchanged, since null is not the discard sentinel.
				PolicyDef policy = matchResult.policyDef == null ? null : ((RmiTransactionDef) matchResult.policyDef)
						.findPolicyDef(transactionName);

				// The discard sentinel is compared by identity; a discarded call gets no tracking
				// id, so onExit skips it.
				if (policy != TransactionDef.DISCARD_POLICY_DEF) {

					// The id returned by the recorder is stored on the event so that the matching
					// onExit can end this transaction.
					event.trackingId = ((TransactionRecorder) backend).beginTransaction(transactionName, null,
							TransactionType.RMI, true, policy, def);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onExit(final ProbeBackend backend, final InterceptionEvent event) {
		// Ends only transactions that onEnter started and marked with a nonzero id.
		if (event.trackingId != 0L) {
			((TransactionRecorder) backend).endTransaction(event.exitData);
		}
	}
}
