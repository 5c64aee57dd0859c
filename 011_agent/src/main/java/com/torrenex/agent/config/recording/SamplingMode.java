/*
 * Two sampling modes, which either include or exclude the listed packages. Each mode has a long
 * display text returned by toString and a shorter label returned by getShortName for
 * ShortNameProvider.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.config.base.ShortNameProvider;

public enum SamplingMode implements ShortNameProvider {
  INCLUSIVE("Inclusive mode, record only the specified packages", "Inclusive, only record specified"),
  EXCLUSIVE("Exclusive mode, record all but the specified packages", "Exclusive, record all but specified");
  
  private final String verbose;
  private final String shortName;
  
  SamplingMode(String verbose, String shortName) {
    this.verbose = verbose;
    this.shortName = shortName;
  }

  @Override
  public String getShortName() {
    return shortName;
  }

  @Override
  public String toString() {
    return verbose;
  }
}
