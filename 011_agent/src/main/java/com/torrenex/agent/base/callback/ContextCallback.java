package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

/**
 * Callback that receives the context store.
 * <p>
 * @see ContextStore
 */
public interface ContextCallback {
  /**
   * Called with only the context store, without any object or arguments.
   */
  void onContext(ContextStore contextStore) throws Exception;
}
