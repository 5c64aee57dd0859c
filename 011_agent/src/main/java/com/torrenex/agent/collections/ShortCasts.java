package com.torrenex.agent.collections;

/**
 * Narrowing of ints to shorts that refuses values outside the short range.
 */
public class ShortCasts {

    public static short toShort(int value) {
        if (value != (short) value) {
            throw new IllegalArgumentException(value + " can't be represented as short");
        }
        return (short) value;
    }
}
