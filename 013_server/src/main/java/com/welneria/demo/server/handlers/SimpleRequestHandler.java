package com.welneria.demo.server.handlers;

import com.welneria.mock.MockCallable;
import com.welneria.mock.MockHelper;

/**
 * Handles a request with work only, as long as its weight says.
 */
public class SimpleRequestHandler implements MockCallable
{
    private static final int WORK_PER_WEIGHT = 5000;

    private final int weight;

    public SimpleRequestHandler(int weight)
    {
        this.weight = weight;
    }

    public void run()
    {
        MockHelper.runnable(weight * WORK_PER_WEIGHT);
    }
}
