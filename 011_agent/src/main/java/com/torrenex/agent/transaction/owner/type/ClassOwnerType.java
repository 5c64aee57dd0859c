package com.torrenex.agent.transaction.owner.type;

import com.torrenex.agent.transaction.owner.InterceptionOwner;

/**
 * The owner of the interceptions that transaction annotations of a class ask for. The prefixes
 * keep the groups of class and method annotations apart.
 */
public class ClassOwnerType implements InterceptionOwner {
    public static final String CLASS_GROUP_PREFIX = "class:";
    public static final String METHOD_GROUP_PREFIX = "method:";
}
