/*
 * On execute, starts each kind of recording whose flag the inherited probe options set. The order
 * is fixed: VM telemetry, thread profiling, allocation recording, CPU recording, then
 * instrumentation.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

public class FlagSettings extends ProbeOptionsAction {
    public FlagSettings(ConfigNode node) {
        super(node);
    }

    @Override
    public void execute(boolean initial) {
        if (telemetry) {
            AgentController.startVMTelemetry();
        }
        if (thread) {
            AgentController.startThreadProfiling();
        }
        if (allocation) {
            AgentController.startAllocRecording(allocationResetData);
        }
        if (cpu) {
            // CPU recording is the only one told whether this is the initial run.
            AgentController.startCPURecording(cpuResetData, initial);
        }
        if (complexity) {
            AgentController.setInstrumentation(true);
        }
    }
}
