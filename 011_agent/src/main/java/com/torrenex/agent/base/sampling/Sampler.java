package com.torrenex.agent.base.sampling;

import com.torrenex.agent.xml.ConfigNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's sampler thread: takes a time stamp once a second, which the native agent reads through
 * Agent.getTimestamp, and keeps the sites that the native agent sent.
 */
public class Sampler extends Thread {

    private static final long INTERVAL_MILLIS = 1000;

    private static final List<ConfigNode> sites = new CopyOnWriteArrayList<ConfigNode>();

    private static volatile long latest = System.currentTimeMillis();

    public Sampler(String name) {
        super(name);
        // As a daemon, this thread never keeps the JVM alive.
        setDaemon(true);
        setPriority(Thread.MAX_PRIORITY);
    }

    public static void addSite(ConfigNode site) {
        if (site != null) {
            sites.add(site);
        }
    }

    /**
     * The time of the latest sample in milliseconds.
     */
    public static long currentTimestamp() {
        return latest;
    }

    @Override
    public void run() {
        while (true) {
            latest = System.currentTimeMillis();
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
