/*
 * Defines fixed time spans as seconds converted to milliseconds, each flagged for whether it is
 * used as a telemetry interval. A static block collects the flagged ones from longest to shortest
 * into a read-only list.
 */
package com.torrenex.data.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public enum Interval {
  /**
   * HOUR and DAY pass false and are the only intervals left out of REVERSE_TELEMETRY_INTERVALS.
   */
  FIVE_SECONDS(5), MINUTE(60), TWO_MINUTES(120), HALF_AN_HOUR(30*60), HOUR(60*60, false), THREE_HOURS(60*60*3), TWELVE_HOURS(60*60*12), DAY(60*60*24, false), WEEK(60*60*24*7);

  /**
   * contains telemetry interval from week to 5s
   */
  public static final Collection<Interval> REVERSE_TELEMETRY_INTERVALS;

  private final long millis;
  /**
   * Not final because the two-argument constructor overwrites the true set by the one-argument
   * constructor.
   */
  private boolean     telemetry;

  Interval(int seconds) {
    // Multiplying by a long literal does the arithmetic in long; for example, HALF_AN_HOUR gives
    // 1800 * 1000 = 1,800,000.
    millis = seconds * 1000L;
    telemetry = true;
  }

  Interval(int seconds, boolean telemetry) {
    this(seconds);
    this.telemetry = telemetry;
  }

  public long getMillis() {
    return millis;
  }

  public long getNanos() {
    return millis * 1000L * 1000L;
  }

  public boolean isTelemetry() {
    return telemetry;
  }
  
  static {
    // Enum static initializers run after all constants are built, so values() is complete here.
    // The result is WEEK, TWELVE_HOURS, THREE_HOURS, HALF_AN_HOUR, TWO_MINUTES, MINUTE,
    // FIVE_SECONDS.
    List<Interval> reverseList = new ArrayList<>();
    Interval[] allIntervals = Interval.values();
    // reverse order, do not include interval that are not useful for telemetries
    for (int i = allIntervals.length - 1; i >= 0; i--) {
      if (allIntervals[i].isTelemetry()) {
        reverseList.add(allIntervals[i]);
      }
    }
    REVERSE_TELEMETRY_INTERVALS = Collections.unmodifiableList(reverseList);
  }

}
