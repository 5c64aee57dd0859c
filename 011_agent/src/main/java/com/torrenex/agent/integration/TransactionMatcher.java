/*
 * Picks, for a transaction name, the first definition that sets naming and the first that sets a
 * policy from an ordered list of wildcard definitions. of inspects the list once. When the outcome
 * can be decided without a name, it returns a FixedMatcher with a constant result; otherwise it
 * returns a ListMatcher, which matches each name against the list and caches the result per name.
 */
package com.torrenex.agent.integration;

import com.torrenex.agent.config.transactions.WildcardTransactionDef;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TransactionMatcher<T extends WildcardTransactionDef> {

    /**
     * Shared result for every name that gets no naming definition.
     */
    private static final MatchResult EMPTY = new MatchResult(null, null);

    /**
     * Scans until both kinds are found. Leading match-all definitions fill naming and policy
     * directly, and a match-all discard before any naming gives a fixed empty result. The first
     * partial definition that could still decide naming or policy forces a ListMatcher. Example: a
     * match-all policy definition followed by a match-all naming one gives FixedMatcher(naming,
     * policy); an empty list gives FixedMatcher(null, null).
     */
    public static <K extends WildcardTransactionDef> TransactionMatcher<K> of(List<K> transactionDefs) {
        K namingDef = null;
        K policyDef = null;
        for (int j = 0; j < transactionDefs.size() && (namingDef == null || policyDef == null); j++) {
            K activeNaming = transactionDefs.get(j);
            if (activeNaming.isMatchesAll()) {
                if (namingDef == null && activeNaming.isDiscard()) {
                    return new FixedMatcher<K>(null, null);
                }
                if (policyDef == null && activeNaming.isPolicyActive()) {
                    policyDef = activeNaming;
                }
                if (namingDef == null && activeNaming.isNamingActive()) {
                    namingDef = activeNaming;
                }
            } else {
                if (namingDef == null && (activeNaming.isDiscard() || activeNaming.isNamingActive())) {
                    return new ListMatcher<K>(transactionDefs);
                }
                if (policyDef == null && activeNaming.isPolicyActive()) {
                    return new ListMatcher<K>(transactionDefs);
                }
            }
        }
        return new FixedMatcher<K>(namingDef, policyDef);
    }
    
    public abstract MatchResult<T> resolve(String transactionName);
    
    public static class MatchResult<T extends WildcardTransactionDef> {
        public MatchResult(T namingDef, T policyDef) {
            this.namingDef = namingDef;
            this.policyDef = policyDef;
        }
        public T namingDef;
        public T policyDef;
    }
    
    public static class FixedMatcher<T extends WildcardTransactionDef> extends TransactionMatcher<T> {
        private final MatchResult<T> result;
        
        public FixedMatcher(T namingDef, T policyDef) {
            this.result = new MatchResult<T>(namingDef, policyDef);
        }

        @Override
        public MatchResult<T> resolve(String name) {
            return result;
        }
    }

    public static class ListMatcher<T extends WildcardTransactionDef> extends TransactionMatcher<T> {
        private final List<T> defs;
        /**
         * Results per transaction name, kept for the matcher's lifetime; a null name makes the
         * ConcurrentHashMap lookup throw.
         */
        private final Map<String, MatchResult<T>> cache = new ConcurrentHashMap<String, MatchResult<T>>();
        
        private ListMatcher(List<T> defs) {
            this.defs = defs;
        }

        @Override
        public MatchResult<T> resolve(String transactionName) {
            // The lookup and the store are not atomic, so two threads may compute the same name
            // from the same list.
            MatchResult<T> matchResult = cache.get(transactionName);
            if (matchResult == null) {
                T namingDef = null;
                T policyDef = null;
                for (int j = 0; j < defs.size() && (namingDef == null || policyDef == null); j++) {
                    T activeNaming = defs.get(j);
                    if (activeNaming.matches(transactionName)) {
                        // A matching discard reached before any naming definition ends the search,
                        // so the name gets EMPTY even if a policy was already found.
                        if (namingDef == null && activeNaming.isDiscard()) {
                            break;
                        }
                        if (policyDef == null && activeNaming.isPolicyActive()) {
                            policyDef = activeNaming;
                        }
                        if (namingDef == null && activeNaming.isNamingActive()) {
                            namingDef = activeNaming;
                        }
                    }
                }
                // Without a naming definition, any policy already found is dropped.
                if (namingDef == null) {
                    matchResult = EMPTY;
                } else {
                    matchResult = new MatchResult<T>(namingDef, policyDef);
                }
                cache.put(transactionName, matchResult);
            }
            return matchResult;
        }
    }
}
