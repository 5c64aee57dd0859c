/*
 * Turns a name into another string, with the context store available.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

/**
 * Interface for mapping names
 */
public interface NameMapper {
  String mapName(ContextStore contextStore, String name) throws Exception;
}
