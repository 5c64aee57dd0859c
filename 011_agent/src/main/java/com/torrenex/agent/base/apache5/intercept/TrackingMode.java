/*
 * Says whether every URL is tracked or a script chooses which ones, with the config string for
 * each mode.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.EnumLabels;

public enum TrackingMode {
   ALL("all"),
   SCRIPT("script");

   private final String value;

   /**
    * An exact, case-sensitive match is required; null or an unknown string returns defaultValue.
    */
   public static TrackingMode fromValue(String value, TrackingMode defaultValue)
   {
      for (TrackingMode mode : values())
      {
         if (mode.value.equals(value))
            return mode;
      }
      return defaultValue;
   }

   private TrackingMode(String value)
   {
      this.value = value;
   }

   public String getValue()
   {
      return value;
   }

   @Override
   public String toString()
   {
      return EnumLabels.labelFor(this);
   }
}
