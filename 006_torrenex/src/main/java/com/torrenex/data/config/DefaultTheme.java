/*
 * Light and dark theme choices whose toString returns a display label.
 */
package com.torrenex.data.config;

public enum DefaultTheme {
  LIGHT("Light"), DARK("Dark");
  
  private final String label;

  private DefaultTheme(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
