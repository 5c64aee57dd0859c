/*
 * Reads a cap, a recordFiltered flag and a resetData flag from the config node once, at
 * construction. Each falls back to its class default when absent. Every execute passes all three
 * to AgentController.startCallTracer, whatever the initial argument.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

public class DataRecordSettings extends TriggerAction {
    public static final boolean RESET_BY_DEFAULT = true;
    public static final boolean ENABLED_BY_DEFAULT = false;
    public static final int DEFAULT_CAP = 100000;

    private boolean recordFiltered;
    private int cap;
    private boolean resetData;

    public DataRecordSettings(ConfigNode node) {
        cap = node.getInt("cap", DEFAULT_CAP);
        recordFiltered = node.getBoolean("recordFiltered", ENABLED_BY_DEFAULT);
        resetData = node.getBoolean("resetData", RESET_BY_DEFAULT);
    }

    @Override
    public void execute(boolean initial) {
        AgentController.startCallTracer(cap, recordFiltered, resetData);
    }
}
