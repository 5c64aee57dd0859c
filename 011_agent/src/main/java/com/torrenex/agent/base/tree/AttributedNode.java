package com.torrenex.agent.base.tree;

import org.jetbrains.annotations.Nullable;

/**
 * A node which offers a {@link #getValue(int)} method.
 */
public interface AttributedNode extends TreeNode {

    /**
     * Returns the value associated with the id.
     * @param id the ID
     * @return the value, or <code>null</code> if there is none
     */
    public @Nullable Object getValue(int id);

    /**
     * Returns the value associated with the name.
     * @param name the name
     * @return the value, or <code>null</code> if there is none
     */
    public @Nullable Object getValue(String name);

}
