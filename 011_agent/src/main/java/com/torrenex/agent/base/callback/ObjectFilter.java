/*
 * Answers yes or no for an object, given the context store.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

public interface ObjectFilter {
  boolean test(ContextStore contextStore, Object obj) throws Exception;
}
