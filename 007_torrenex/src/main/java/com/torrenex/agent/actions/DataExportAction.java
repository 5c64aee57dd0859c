package com.torrenex.agent.actions;

import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Starts the recordings whose flags are enabled, the counterparts of the controller calls of
 * ProfilingSettingsTrigger, through the controller facade.
 */
public class DataExportAction extends FlagsTrigger {

    public DataExportAction(ConfigNode configNode) {
        super(configNode);
    }

    @Override
    public void execute() {
        if (telemetry)
            ProbeControl.dumpState();
        if (thread)
            ProbeControl.flushData();
        if (allocation)
            ProbeControl.setTracing(true);
        if (cpu)
            ProbeControl.setEnabled(true);
        if (methodStats)
            ProbeControl.stopAll();
    }
}
