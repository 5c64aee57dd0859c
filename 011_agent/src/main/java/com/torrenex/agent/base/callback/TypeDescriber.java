package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;
import com.torrenex.agent.base.tree.TreeNode;

/**
 * Interface for determining object descriptions using the object tree API
 * 
 * @see InvocationDescriber
 */
public interface TypeDescriber {
  /**
   * Describes the object through its tree-node view rather than the raw object.
   */
  String describeType(ContextStore contextStore, TreeNode constructed) throws Exception;
}
