/*
 * Carries a histogram of sample counts over an Interval. Each Entry gives a start time, an end
 * time and the number of samples in that span. The list starts empty and callers fill it through
 * getEntries.
 */
package com.torrenex.data.sampling;

import com.torrenex.data.base.Interval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SampleHistogramData implements Serializable {
    private Interval interval;
    /**
     * Initialised here so it is non-null whichever constructor runs.
     */
    private List<Entry> entries = new ArrayList<>();

    /**
     * Leaves the interval null.
     */
    public SampleHistogramData() {
    }

    public SampleHistogramData(Interval interval) {
        this.interval = interval;
    }

    /**
     * Returns the live list, not a copy; adding to it is how entries get into the histogram.
     */
    public List<Entry> getEntries() {
        return entries;
    }

    public Interval getInterval() {
        return interval;
    }

    @Override
    public String toString() {
        return "SampleHistogramData{" +
                "interval=" + interval +
                ", entries=" + entries +
                '}';
    }

    /**
     * Entry fields are package-private and have no setters, so outside this package they are fixed
     * once constructed. The no-argument constructor leaves all three at zero.
     */
    public static class Entry implements Serializable {
        long startTime;
        long endTime;
        int sampleCount;

        public Entry(long startTime, long endTime, int sampleCount) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.sampleCount = sampleCount;
        }

        public Entry() {
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public int getSampleCount() {
            return sampleCount;
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", sampleCount=" + sampleCount +
                    '}';
        }
    }
}
