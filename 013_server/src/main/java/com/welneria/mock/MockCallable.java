package com.welneria.mock;

/**
 * A piece of simulated work.
 */
public interface MockCallable
{
    public void run() throws Exception;
}
