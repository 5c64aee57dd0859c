/*
 * Fixed set of measurement units as typed constants; since the constructor is private, only these
 * instances exist, they compare by identity and toString gives the label.
 */
package com.torrenex.agent.probe2;

public class Unit {
    public static final Unit PLAIN = new Unit("plain");
    public static final Unit PER_SECOND = new Unit("per second");
    public static final Unit PERCENT = new Unit("percent");
    public static final Unit BYTES = new Unit("bytes");
    public static final Unit MICROSECONDS = new Unit("microseconds");
    public static final Unit MILLIS = new Unit("milliseconds");
    public static final Unit SECONDS = new Unit("seconds");
    public static final Unit COUNT = new Unit("count");

    private String symbol;

    /**
     * Only the constants above are ever created.
     */
    private Unit(String symbol) {
        this.symbol = symbol;
    }

    public String toString() {
        return symbol;
    }
}
