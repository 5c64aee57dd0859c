/*
 * Base for triggers configured by child elements, each switching on one profiling area. The
 * constructor scans the node's children, counts a child only when its enabled attribute is true,
 * and lets the element name pick the flag. Subclasses read the flags in execute.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.xml.ConfigNode;

import java.util.Vector;

public abstract class FlagsTrigger extends Trigger {
    protected boolean telemetry;
    protected boolean thread;
    protected boolean allocation;
    protected boolean cpu;
    protected boolean methodStats;
    protected boolean allocationReset;
    protected boolean cpuReset;
    
    protected FlagsTrigger(ConfigNode node) {
        telemetry = false;
        thread = false;
        allocation = false;
        cpu = false;
        methodStats = false;
        allocationReset = false;
        cpuReset = false;
        Vector vector = node.getChildren();
        for(int i = 0; i < vector.size(); i++) {
            ConfigNode configNode = (ConfigNode)vector.get(i);
            // A child listed but not enabled leaves its flag false; names other than the five
            // below are ignored.
            if(!configNode.getBooleanAttribute("enabled", false))
                continue;
            String s = configNode.getName();
            if(s.equals("telemetry"))
                telemetry = true;
            else if(s.equals("thread"))
                thread = true;
            else if(s.equals("methodStats"))
                methodStats = true;
            else if(s.equals("allocation")) {
                allocation = true;
                // resetData is read only for enabled allocation and cpu children; if the same name
                // occurs twice, the last enabled one's value wins.
                allocationReset = configNode.getBooleanAttribute("resetData", false);
            } else if(s.equals("cpu")) {
                cpu = true;
                cpuReset = configNode.getBooleanAttribute("resetData", false);
            }
        }
    }
}
