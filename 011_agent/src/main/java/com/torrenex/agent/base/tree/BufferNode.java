package com.torrenex.agent.base.tree;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;

/**
 * A tree node which returns a {@link ByteBuffer} containing data related to this node.
 */
public interface BufferNode extends TreeNode {

    /**
     * Returns the buffer containing data related to this node.
     * @return the buffer, or <code>null</code> if there is none
     */
    public @Nullable ByteBuffer getBuffer();
}
