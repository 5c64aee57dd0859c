package com.torrenex.agent.transaction.owner.type;

import com.torrenex.agent.transaction.owner.InterceptionOwner;

/**
 * An owner that may name the transactions of subclasses by the class that declares the
 * intercepted methods.
 */
public interface DeclaringClassOwner extends InterceptionOwner {
    boolean usesDeclaringClassName();
}
