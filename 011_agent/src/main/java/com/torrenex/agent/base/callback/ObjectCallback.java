/*
 * Receives an object along with the context store and returns nothing.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

public interface ObjectCallback {
  void onObject(ContextStore contextStore, Object obj) throws Exception;
}
