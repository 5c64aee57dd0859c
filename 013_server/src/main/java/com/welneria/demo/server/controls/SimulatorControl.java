package com.welneria.demo.server.controls;

/**
 * Paces the simulators that share it.
 */
public abstract class SimulatorControl
{
    private static final double MILLIS_PER_MINUTE = 60 * 1000;

    /**
     * Events per minute, for all simulators of this control together.
     */
    protected abstract double getRate();

    /**
     * Sleeps between two events of one of count simulators that share this control, so that
     * together they run getRate() events per minute.
     */
    public void pause(int count) throws InterruptedException
    {
        Thread.sleep((long) (count * MILLIS_PER_MINUTE / getRate()));
    }
}
