package com.torrenex.agent.sampling;

/**
 * What a sampling run of the agent library records, and for how long.
 */
public class SamplingConfig
{
    private final int seconds;
    private final boolean clearData;
    private boolean includeThreads;
    private boolean includeMonitors;

    /**
     * @param clearData whether recorded data are cleared before the run
     */
    public SamplingConfig(int seconds, boolean clearData)
    {
        this.seconds = seconds;
        this.clearData = clearData;
    }

    public int getSeconds()
    {
        return seconds;
    }

    public boolean isClearData()
    {
        return clearData;
    }

    public boolean isIncludeThreads()
    {
        return includeThreads;
    }

    public void setIncludeThreads(boolean includeThreads)
    {
        this.includeThreads = includeThreads;
    }

    public boolean isIncludeMonitors()
    {
        return includeMonitors;
    }

    public void setIncludeMonitors(boolean includeMonitors)
    {
        this.includeMonitors = includeMonitors;
    }
}
