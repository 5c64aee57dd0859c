/*
 * Answers whether a string matches, given the context store.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

public interface StringMatcher {
  boolean matchString(ContextStore contextStore, String string) throws Exception;
}
