/*
 * Copies four boolean attributes, false when absent, into one ProbeOptions at construction and
 * hands that same object to JProfilerController.runOfflineCommand on every execute.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.core.JProfilerController;
import com.torrenex.agent.probe.ProbeOptions;
import com.torrenex.agent.xml.ConfigNode;

public class HeapStatsTrigger extends Trigger {
    private ProbeOptions stats;
    
    public HeapStatsTrigger(ConfigNode node) {
        stats = new ProbeOptions();
        stats.setPrimary(node.getBooleanAttribute("fullGc", false));
        stats.setExtra(node.getBooleanAttribute("onlyRecordedObjects", false));
        stats.setSecondary(node.getBooleanAttribute("recordPrimitiveData", false));
        stats.setTertiary(node.getBooleanAttribute("calculateRetainedSizes", false));
    }
    
    @Override
    public void execute() {
        JProfilerController.runOfflineCommand(stats);
    }
}
