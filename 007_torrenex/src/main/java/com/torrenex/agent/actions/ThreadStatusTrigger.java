/*
 * Reads the int threadStatus attribute once and passes it to AgentControl.setSamplingMode on each
 * execute; reports itself as background.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.core.AgentControl;
import com.torrenex.agent.xml.ConfigNode;

public class ThreadStatusTrigger extends Trigger {
    private int threadStatus;
    
    // 线程状态
    public ThreadStatusTrigger(ConfigNode node) {
        threadStatus = node.getIntAttribute("threadStatus");
    }
    
    @Override
    public void execute() {
        AgentControl.setSamplingMode(threadStatus);
    }
    
    @Override
    public boolean isBackground() {
        return true;
    }
    
}
