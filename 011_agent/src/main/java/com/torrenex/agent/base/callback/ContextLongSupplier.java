package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

/**
 * Interface for computing a long value from the context store.
 * <p>
 * @see ContextStore
 */
public interface ContextLongSupplier {
  /**
   * Derives a long from the context store alone; any checked exception may propagate.
   */
  long computeContextLong(ContextStore contextStore) throws Exception;
}
