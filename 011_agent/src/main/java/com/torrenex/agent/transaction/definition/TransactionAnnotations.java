/*
 * Collects the transaction annotations found on one class: a class-level transaction, per-method
 * transactions keyed by method, a class-wide no-transaction switch and the methods excluded one by
 * one. The getters hand out the live map and set, so callers see, and can change, the stored
 * entries.
 */
package com.torrenex.agent.transaction.definition;

import com.torrenex.agent.base.descriptors.DefinitionDependency;
import com.torrenex.annotation.ClassTransaction;
import com.torrenex.annotation.MethodTransaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TransactionAnnotations {
    private Map<DefinitionDependency, MethodTransaction> methodTransactions = new HashMap<>();
    private ClassTransaction classTransaction;
    private boolean noTransaction;
    private Set<DefinitionDependency> noTransactionMethods = new HashSet<>();

    public void setNoTransaction(boolean noTransaction) {
        this.noTransaction = noTransaction;
    }

    public void addNoTransactionMethod(DefinitionDependency method) {
        // Adding the same method twice keeps a single entry.
        noTransactionMethods.add(method);
    }

    public void putMethodTransaction(DefinitionDependency method, MethodTransaction transaction) {
        // A second put for the same method replaces the earlier transaction.
        methodTransactions.put(method, transaction);
    }

    public void setClassTransaction(ClassTransaction classTransaction) {
        this.classTransaction = classTransaction;
    }

    public Map<DefinitionDependency, MethodTransaction> getMethodTransactions() {
        return methodTransactions;
    }

    public ClassTransaction getClassTransaction() {
        return classTransaction;
    }

    public boolean isNoTransaction() {
        return noTransaction;
    }

    public Set<DefinitionDependency> getNoTransactionMethods() {
        return noTransactionMethods;
    }

    @Override
    public String toString() {
        return "DevOpsAnnotations{" +
                "methodTransactions=" + methodTransactions +
                ", classTransaction=" + classTransaction +
                ", noTransaction=" + noTransaction +
                ", noTransactionMethods=" + noTransactionMethods +
                '}';
    }
}
