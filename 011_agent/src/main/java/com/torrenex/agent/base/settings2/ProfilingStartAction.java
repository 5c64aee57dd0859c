/*
 * For each probe flag that the inherited constructor turned on, calls the matching AgentController
 * method, and sets instrumentation to false when complexity is set. The flags are checked
 * independently, so any subset may run, in the order telemetry, thread, allocation, cpu,
 * complexity.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

public class ProfilingStartAction extends ProbeOptionsAction {

    public ProfilingStartAction(ConfigNode node) {
        super(node);
    }

    @Override
    public void execute(boolean sync) {
        if (telemetry) {
            AgentController.stopVMTelemetry();
        }
        if (thread) {
            AgentController.stopThreadProfiling();
        }
        if (allocation) {
            AgentController.stopAllocRecording();
        }
        if (cpu) {
            AgentController.stopCPURecording();
        }
        if (complexity) {
            AgentController.setInstrumentation(false);
        }
    }
}
