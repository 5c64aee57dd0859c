/*
 * Builds a string for an object given together with a name and the context store.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

public interface NamedObjectDescriber {
  String describeWithName(ContextStore contextStore, Object obj, String name) throws Exception;
}
