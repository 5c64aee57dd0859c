package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

/**
 * Interface for determining object descriptions
 * 
 * @see InvocationDescriber
 */
public interface ObjectDescriber {
  /**
   * Returns the description text for obj; any checked exception may propagate.
   */
  String describe(ContextStore contextStore, Object obj) throws Exception;
}
