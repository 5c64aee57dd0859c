package com.torrenex.agent.interception;

import com.torrenex.agent.base.descriptors.DefinitionDependency;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.transaction.owner.InterceptionOwner;

import java.util.Objects;
import java.util.Set;

/**
 * An interception that a transaction definition asks for: the instrumented method calls its
 * handler on entry, on exit and when an exception leaves it.
 */
public class Interception extends BaseInterception {
    private final InterceptionOwner owner;
    private final Set<DefinitionDependency> definedMethods;
    private final Handler handler;

    public Interception(InterceptionOwner owner, Set<DefinitionDependency> definedMethods, Handler handler) {
        this.owner = owner;
        this.definedMethods = definedMethods;
        this.handler = handler;
    }

    public InterceptionOwner getOwner() {
        return owner;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * @return the name that transactions of the given class are named by.
     */
    public String resolveName(String className) {
        return className;
    }

    @Override
    public String getDeclaringClassName() {
        return null;
    }

    @Override
    public Set<DefinitionDependency> getDefinedMethods() {
        return definedMethods;
    }

    @Override
    public boolean matchesAnyDefinedMethod(Set<DefinitionDependency> definedMethods) {
        Set<DefinitionDependency> own = getDefinedMethods();
        if (own != null) {
            for (DefinitionDependency method : definedMethods) {
                if (own.contains(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isStaticMethods() {
        return false;
    }

    @Override
    public boolean isMethodInterception() {
        return false;
    }

    @Override
    public boolean isEnterHookEnabled() {
        return true;
    }

    @Override
    public boolean isExitHookEnabled() {
        return true;
    }

    @Override
    public boolean isThrowHookEnabled() {
        return true;
    }

    @Override
    public boolean hasExitParameters() {
        return false;
    }

    @Override
    public boolean isRawCallback() {
        return false;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    /**
     * Interceptions of the same class with the same owner, handler and declaring class are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Interception that = (Interception) o;
        return Objects.equals(owner, that.owner) && Objects.equals(handler, that.handler)
                && Objects.equals(getDeclaringClassName(), that.getDeclaringClassName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, handler, getDeclaringClassName());
    }
}
