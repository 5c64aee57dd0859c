package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;
import com.torrenex.agent.base.tree.TreeNode;

/**
 * Interface for filtering using the object tree API
 * 
 * @see TypeDescriber
 */
public interface TypeFilter {
  /**
   * Matches against the tree-node view of the object rather than the raw object.
   */
  boolean matchType(ContextStore contextStore, TreeNode constructed) throws Exception;
}
