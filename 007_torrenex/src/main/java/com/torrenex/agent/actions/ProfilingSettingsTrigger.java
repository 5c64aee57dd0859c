/*
 * Applies the flags parsed by FlagsTrigger: on execute each set flag leads to one
 * JProfilerController call, always in the order telemetry, thread, allocation, cpu, methodStats.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.core.JProfilerController;
import com.torrenex.agent.xml.ConfigNode;

public class ProfilingSettingsTrigger extends FlagsTrigger {
    
    public ProfilingSettingsTrigger(ConfigNode configNode) {
        super(configNode);
    }
    
    @Override
    public void execute() {
        if(telemetry)
            JProfilerController.unlockMonitor();
        if(thread)
            JProfilerController.clearMonitor();
        if(allocation) {
            JProfilerController.resumeProfiling();
        }
        if(cpu) {
            JProfilerController.stopProfiling();
        }
        if(methodStats)
            JProfilerController.resetMonitor();
    }
}
