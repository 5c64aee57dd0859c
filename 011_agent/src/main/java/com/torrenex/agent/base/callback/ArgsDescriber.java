/*
 * Builds a string from the context store, a class, the startTimeOrThrowable value and the argument
 * array.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

@ProbeMarker
public interface ArgsDescriber {
  String describeArgs(ContextStore contextStore, Class<?> klass, Object startTimeOrThrowable, Object[] args) throws Exception;
}
