/*
 * Receives the context store, the startTimeOrThrowable value and the argument array, and carries
 * the runtime ProbeMarker annotation.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

@ProbeMarker
public interface ArgsCallback {
  void onInvokeArgs(ContextStore contextStore, Object startTimeOrThrowable, Object[] args) throws Exception;
}
