package com.torrenex.agent.actions;

import com.torrenex.agent.core.JProfilerController;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Starts the recordings whose flags are enabled, the counterparts of the calls of ProfilingSettingsTrigger.
 */
public class DataExportAction extends FlagsTrigger {

    public DataExportAction(ConfigNode configNode) {
        super(configNode);
    }

    @Override
    public void execute() {
        if (telemetry)
            JProfilerController.lockMonitor();
        if (thread)
            JProfilerController.dumpMonitor();
        if (allocation)
            JProfilerController.setInstrumentation(true);
        if (cpu)
            JProfilerController.enableProfiling(true);
        if (methodStats)
            JProfilerController.startMonitor();
    }
}
