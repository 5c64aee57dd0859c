package com.welneria.mock;

public class MockHelper
{
    /**
     * Keeps the calling thread busy (runnable) for the given number of microseconds.
     */
    public static void runnable(int amount)
    {
        long end = System.nanoTime() + amount * 1000L;
        while (System.nanoTime() < end)
        {
            // busy
        }
    }
}
