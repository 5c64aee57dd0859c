package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

/**
 * Interface for filtering names
 * 
 * @see StringMatcher
 */
public interface StringFilter {
  /**
   * Returns true when the name matches; any checked exception may propagate.
   */
  boolean matchName(ContextStore contextStore, String name) throws Exception;
}
