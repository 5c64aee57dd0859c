package com.torrenex.agent.base.tree;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A node in a tree.
 */
public interface TreeNode {

    /**
     * Returns the start time of this node.
     * @return the start time
     */
    public long getStart();

    /**
     * Returns the end time of this node.
     * @return the end time
     */
    public long getEnd();

    /**
     * Returns the root call tree node of this node.
     * @return the root node, never <code>null</code>
     */
    public @NotNull CallTreeNode getRoot();

    /**
     * Returns the children of this node.
     * @return the children, never <code>null</code>
     */
    public @NotNull Collection<TreeNode> getChildren();

    /**
     * Returns the callers of this node.
     * @return the callers, never <code>null</code>
     */
    public @NotNull Collection<TreeNode> getCallers();

}
