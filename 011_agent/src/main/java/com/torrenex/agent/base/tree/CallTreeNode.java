package com.torrenex.agent.base.tree;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node in a call tree.
 */
public interface CallTreeNode {

    /**
     * Returns the ID of this node.
     * @return the ID
     */
    public long getId();

    /**
     * Returns the name of this node.
     * @return the name, never <code>null</code>
     */
    public @NotNull String getName();

    /**
     * Returns a description of this node.
     * @return the description, never <code>null</code>
     */
    public @NotNull String getDescription();

    /**
     * Tells if this node is the root node.
     * @return <code>true</code> if this node is the root node, <code>false</code> otherwise
     */
    public boolean isRoot();

    /**
     * Tells if this node is a leaf node.
     * @return <code>true</code> if this node is a leaf node, <code>false</code> otherwise
     */
    public boolean isLeaf();

    /**
     * Tells whether this node is enabled.
     * @return <code>true</code> if this node is enabled, <code>false</code> otherwise
     */
    public boolean isEnabled();

    /**
     * Tells whether this node is hidden.
     * @return <code>true</code> if this node is hidden, <code>false</code> otherwise
     */
    public boolean isHidden();

    /**
     * Tells whether this node is synthetic.
     * @return <code>true</code> if this node is synthetic, <code>false</code> otherwise
     */
    public boolean isSynthetic();

    /**
     * Returns the parent of this node.
     * @return the parent, or <code>null</code> if there is none
     */
    public @Nullable CallTreeNode getParent();

    /**
     * Returns the list of arguments of this node.
     * @return the list of arguments, never <code>null</code>
     */
    public @NotNull List<String> getArguments();

    /**
     * Returns the list of tags of this node.
     * @return the list of tags, never <code>null</code>
     */
    public @NotNull List<String> getTags();

    /**
     * Returns the list of modifiers of this node.
     * @return the list of modifiers, never <code>null</code>
     */
    public @NotNull List<String> getModifiers();

}
