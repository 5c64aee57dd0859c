package com.torrenex.agent.config.base;

/**
 * A value with a compact label for tables and charts besides its full text.
 */
public interface ShortNameProvider {
  String getShortName();
}
