/*
 * Adapts a class-level transaction definition into an interception whose name is built from naming
 * parts. Group, reentry inhibition, annotation, static and method flags and the naming parts all
 * come from the shared TransactionInfo. The class itself only decides which class name feeds the
 * name. buildAdvice resolves that name and passes it, with the naming parts, to buildNamedAdvice.
 */
package com.torrenex.agent.interception;

import com.torrenex.agent.base.descriptors.DefinitionDependency;
import org.objectweb.asm.Type;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.transaction.definition.TransactionInfo;
import com.torrenex.agent.transaction.owner.InterceptionOwner;
import com.torrenex.agent.transaction.owner.type.ClassOwnerType;
import com.torrenex.annotation.Inheritance;
import com.torrenex.annotation.ReentryInhibition;

import java.lang.annotation.Annotation;
import java.util.Set;

public class ClassInterception extends NamingInterception {
    /**
     * The set returned by getDefinedMethods; it is kept apart from the method set handed to the
     * parent constructor.
     */
    private final Set<DefinitionDependency> definedMethods;
    private final TransactionInfo transactionInfo;

    public ClassInterception(InterceptionOwner owner, Set<DefinitionDependency> methods, Handler handler, String declaringClassName, TransactionInfo transactionInfo, Set<DefinitionDependency> definedMethods) {
        super(owner, methods, handler, declaringClassName);
        this.transactionInfo = transactionInfo;
        this.definedMethods = definedMethods;
    }

    public ClassOwnerType getTypedOwner() {
        // Throws ClassCastException unless the owner is a ClassOwnerType; getOwner goes through
        // this, so the rule holds for every owner lookup.
        return (ClassOwnerType) super.getOwner();
    }

    @Override
    public String getGroup() {
        return transactionInfo.getGroup();
    }

    @Override
    public ReentryInhibition getReentryInhibition() {
        return transactionInfo.getReentryInhibition();
    }

    @Override
    public Annotation getAnnotation() {
        return transactionInfo.getAnnotation();
    }

    @Override
    public boolean isStaticMethods() {
        return transactionInfo.isStaticMethods();
    }

    @Override
    public boolean isMethodInterception() {
        return transactionInfo.isMethodInterception();
    }

    @Override
    public String resolveName(String declaringClassName) {
        // With WITH_SUPERCLASS_NAME, the name stored at construction (already dot-separated) wins
        // over the class the advice is built for; any other mode uses the given name. For example,
        // stored "a.Base" and given "a.Sub" yield "a.Base" only in that mode.
        return transactionInfo.getInheritance().value() == Inheritance.Mode.WITH_SUPERCLASS_NAME
                ? this.declaringClassName
                : declaringClassName;
    }

    @Override
    public Advice buildAdvice(String declaringClassName, String methodName, boolean instanceMethod, Type[] parameterTypes) {
        return buildNamedAdvice(transactionInfo.getNaming(), resolveName(declaringClassName), methodName, instanceMethod, parameterTypes);
    }

    @Override
    public Set<DefinitionDependency> getDefinedMethods() {
        return definedMethods;
    }

    @Override
    public boolean equals(Object o) {
        // Parent equality is checked first; after that, two interceptions differ only if their
        // TransactionInfo objects differ, which compares annotations alone.
        if (!super.equals(o)) {
            return false;
        }
        TransactionInfo other = ((ClassInterception) o).transactionInfo;
        return this.transactionInfo.equals(other);
    }

    @Override
    public String toString() {
        return "DevOpsClassInterception{" +
                "declaringClassName='" + declaringClassName + '\'' +
                ", definedMethods=" + definedMethods +
                ", devOpsTransactionInfo=" + transactionInfo +
                '}';
    }

    @Override
    public InterceptionOwner getOwner() {
        return getTypedOwner();
    }
}
