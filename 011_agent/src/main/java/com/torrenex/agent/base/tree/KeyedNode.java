/*
 * Extends TreeNode with a non-null root call-tree node and nullable attribute lookup by int id or
 * string key.
 */
package com.torrenex.agent.base.tree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface KeyedNode extends TreeNode {

    public @NotNull CallTreeNode getRootNode();

    public @Nullable Object getAttribute(int id);

    public @Nullable Object getAttribute(String key);

}
