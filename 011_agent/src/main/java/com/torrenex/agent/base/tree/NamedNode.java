package com.torrenex.agent.base.tree;

import org.jetbrains.annotations.Nullable;

/**
 * A tree node with a name.
 */
public interface NamedNode extends AttributedNode {

    /**
     * Returns the name of this node.
     * @return the name, or <code>null</code> if there is none
     */
    public @Nullable String getName();

}
