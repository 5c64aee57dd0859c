package com.torrenex.agent.interception;

import com.torrenex.agent.base.descriptors.DefinitionDependency;

import java.util.Set;

/**
 * What the instrumentation asks of every interception: which methods it applies to and which hooks
 * the instrumented code calls.
 */
public abstract class BaseInterception {

    public abstract String getDeclaringClassName();

    /**
     * @return the methods of the declaring class that the interception is limited to, or null for all.
     */
    public abstract Set<DefinitionDependency> getDefinedMethods();

    /**
     * @return <code>true</code> if one of the given methods is one that the interception applies to.
     */
    public abstract boolean matchesAnyDefinedMethod(Set<DefinitionDependency> definedMethods);

    public abstract boolean isStaticMethods();

    public abstract boolean isMethodInterception();

    public abstract boolean isEnterHookEnabled();

    public abstract boolean isExitHookEnabled();

    public abstract boolean isThrowHookEnabled();

    public abstract boolean hasExitParameters();

    public abstract boolean isRawCallback();

    public abstract int getOrder();
}
