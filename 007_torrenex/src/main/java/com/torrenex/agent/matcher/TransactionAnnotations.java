/*
 * Collects the transaction annotations found on one class: a map from method to its
 * MethodTransaction, an optional ClassTransaction, a class-wide no-transaction flag and a set of
 * methods marked no-transaction. Callers fill it through the setters and read it through the
 * getters, with no checks between the parts. The getters return the live map and set, so changes
 * made through them appear here too.
 */
package com.torrenex.agent.matcher;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.annotation.ClassTransaction;
import com.torrenex.annotation.MethodTransaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TransactionAnnotations {
    private Map<InterceptionMethod, MethodTransaction> methodTransactions;
    /**
     * Null until setClassTransaction is called; the flag below defaults to false.
     */
    private ClassTransaction classTransaction;
    private boolean noTransaction;
    private Set<InterceptionMethod> noTransactionMethods;
    
    public TransactionAnnotations() {
        methodTransactions = new HashMap<>();
        noTransactionMethods = new HashSet<>();
    }
    
    public void setNoTransaction(boolean noTransaction) {
        this.noTransaction = noTransaction;
    }
    
    public void addNoTransactionMethod(InterceptionMethod im) {
        noTransactionMethods.add(im);
    }
    
    public void putMethodTransaction(InterceptionMethod im, MethodTransaction mt) {
        // A second annotation for the same method replaces the first; keys are matched by
        // InterceptionMethod equality.
        methodTransactions.put(im, mt);
    }
    
    public void setClassTransaction(ClassTransaction classTransaction) {
        this.classTransaction = classTransaction;
    }
    
    public Map<InterceptionMethod, MethodTransaction> getMethodTransactions() {
        return methodTransactions;
    }
    
    public ClassTransaction getClassTransaction() {
        return classTransaction;
    }
    
    public boolean isNoTransaction() {
        return noTransaction;
    }
    
    public Set<InterceptionMethod> getNoTransactionMethods() {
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
