/*
 * Base for actions that read a set of probe flags from child config nodes. The constructor walks
 * the children once and turns on the flag named by each enabled child; subclasses read the
 * protected fields in execute.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.xml.ConfigNode;

import java.util.Vector;

/**
 * Contains probe options flags.
 */
public abstract class ProbeOptionsAction extends TriggerAction {

    public final static boolean DEFAULT_ENABLED = false;
    public final static boolean DEFAULT_RESET_DATA = false;

    protected boolean telemetry = DEFAULT_ENABLED;
    protected boolean thread = DEFAULT_ENABLED;
    protected boolean allocation = DEFAULT_ENABLED;
    protected boolean cpu = DEFAULT_ENABLED;
    protected boolean complexity = DEFAULT_ENABLED;
    protected boolean allocationResetData = DEFAULT_RESET_DATA;
    protected boolean cpuResetData = DEFAULT_RESET_DATA;

    protected ProbeOptionsAction(ConfigNode node) {
        Vector children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            ConfigNode child = (ConfigNode) children.get(i);
            // Children without enabled set to true are skipped, and names other than the five
            // listed are ignored, so every flag stays false unless some child enables it.
            if (child.getBoolean("enabled", DEFAULT_ENABLED)) {
                String key = child.getName();
                if (key.equals("telemetry")) {
                    telemetry = true;
                } else if (key.equals("thread")) {
                    thread = true;
                } else if (key.equals("complexity")) {
                    complexity = true;
                } else if (key.equals("allocation")) {
                    allocation = true;
                    // Only allocation and cpu carry a resetData setting; a later enabled child
                    // with the same name overwrites the earlier value.
                    allocationResetData = child.getBoolean("resetData", DEFAULT_RESET_DATA);
                } else if (key.equals("cpu")) {
                    cpu = true;
                    cpuResetData = child.getBoolean("resetData", DEFAULT_RESET_DATA);
                }
            }
        }
    }
}
