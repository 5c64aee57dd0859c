package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Sets a new thread status.
 */
public class ThreadStatusAction extends TriggerAction {

    public final static int DEFAULT_THREAD_STATUS = 5;

    private int threadStatus;

    /**
     * Creates the action. Reads the config data from the action node.
     *
     * @param node the config node with the action config data.
     */
    public ThreadStatusAction(ConfigNode node) {
        // The default of 5 is used when the node has no threadStatus.
        threadStatus = node.getInt("threadStatus", DEFAULT_THREAD_STATUS);
    }

    @Override
    public void execute(boolean sync) {
        Agent.overrideThreadStatus(threadStatus);
    }

    /**
     * Reported as asynchronous.
     */
    @Override
    public boolean isAsync() {
        return true;
    }
}
