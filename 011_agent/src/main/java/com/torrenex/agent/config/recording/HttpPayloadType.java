package com.torrenex.agent.config.recording;

/**
 * Which HTTP client requests are recorded as payloads: all, those whose URL matches a regular
 * expression, or those that are not tracked.
 */
public enum HttpPayloadType {
  ALL,
  REGEXP,
  UNTRACKED
}
