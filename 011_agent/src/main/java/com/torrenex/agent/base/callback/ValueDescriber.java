package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

/**
 * Interface for describing arbitrary values
 * <p>
 * @see ObjectDescriber
 */
public interface ValueDescriber {
  /**
   * Takes any value typed as Object and returns a description of it.
   */
  String describeValue(ContextStore contextStore, Object value) throws Exception;
}
