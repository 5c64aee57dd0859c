/*
 * Says whether timing ends at the first response or once the body is consumed, with the string
 * stored in config for each mode.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.EnumLabels;

public enum TimingMode {
   INITIAL_RESPONSE("initialResponse"),
   BODY_CONSUMED("bodyConsumed");
   
   private final String value;

   /**
    * Exact, case-sensitive match on the stored value; null or an unknown string returns
    * defaultValue.
    */
   public static TimingMode fromValue(String value, TimingMode defaultValue)
   {
      for (TimingMode mode : values())
      {
         if (mode.value.equals(value))
            return mode;
      }
      return defaultValue;
   }
   
   private TimingMode(String value)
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
   
   public static boolean isBodyConsumed(TimingMode timing)
   {
      // A null argument returns false.
      return timing == BODY_CONSUMED;
   }
}
