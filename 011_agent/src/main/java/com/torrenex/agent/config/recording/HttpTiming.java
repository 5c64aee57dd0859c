/*
 * Two choices for where HTTP timing ends, each shown by toString as its display text.
 */
package com.torrenex.agent.config.recording;

public enum HttpTiming {
  INITIAL_RESPONSE("Initial Response Only"),
  BODY_CONSUMED("Including response body consumption");
  
  private final String verbose;
  
  HttpTiming(String verbose) {
    this.verbose = verbose;
  }
  
  @Override
  public String toString() {
    return verbose;
  }
}
