/*
 * Receives a throwable together with the context store and returns nothing.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

public interface ThrowableCallback {
  void onThrowable(ContextStore contextStore, Throwable object) throws Exception;
}
