package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

public class CallSettings extends TypedAction {
    public CallSettings(ConfigNode node) {
        super(node);
    }

    /**
     * Passes the name and the three heap dump options from heapDumpOptions; initial is ignored.
     */
    @Override
    public void execute(boolean initial) {
        AgentController.triggerHeapDump(name, heapDumpOptions.fullGc(), heapDumpOptions.primitiveData(), heapDumpOptions.retainedSizes());
    }
}
