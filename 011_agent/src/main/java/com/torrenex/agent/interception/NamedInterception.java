/*
 * Holds the declaring class name in dotted form and asks the owner whether advice names should use
 * it or the class actually being instrumented.
 */
package com.torrenex.agent.interception;

import com.torrenex.agent.base.descriptors.DefinitionDependency;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.transaction.owner.InterceptionOwner;
import com.torrenex.agent.transaction.owner.type.DeclaringClassOwner;

import java.util.Set;

public class NamedInterception extends Interception {
    protected final String declaringClassName;

    public NamedInterception(InterceptionOwner owner, Set<DefinitionDependency> definedMethods, Handler handler, String declaringClassName) {
        super(owner, definedMethods, handler);
        // Converts internal form such as "a/b/C" to "a.b.C"; a null name fails here with
        // NullPointerException.
        this.declaringClassName = declaringClassName.replace('/', '.');
    }

    @Override
    public String getDeclaringClassName() {
        return declaringClassName;
    }

    @Override
    public String resolveName(String className) {
        // Only a DeclaringClassOwner that opts in makes every name resolve to the stored class;
        // all other owners keep the given name.
        boolean atSameClass = getOwner() instanceof DeclaringClassOwner
                ? ((DeclaringClassOwner) getOwner()).usesDeclaringClassName()
                : false;
        if (atSameClass) {
            return getDeclaringClassName();
        }
        return className;
    }
}
