package com.torrenex.agent.config.recording;

/**
 * Which HTTP client requests are tracked into the called VM: all, or those whose URL matches a regular
 * expression.
 */
public enum HttpTrackingType {
  ALL,
  REGEXP
}
