package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

/**
 * Interface to define custom object names.
 */
public interface ObjectNamer {
  /**
   * Returns the custom name for obj; any checked exception may propagate.
   */
  String describeObject(ContextStore contextStore, Object obj) throws Exception;
}
