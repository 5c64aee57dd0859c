/*
 * Requests a thread dump through AgentController, passing the label and an includeVirtualThreads
 * flag that is false unless the config node sets it.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

public class VirtualThreadAction extends LabelledAction {

    public final static boolean DEFAULT_INCLUDE_VIRTUAL_THREADS = false;

    private final boolean includeVirtualThreads;

    public VirtualThreadAction(ConfigNode node) {
        super(node);
        this.includeVirtualThreads = node.getBoolean("includeVirtualThreads", DEFAULT_INCLUDE_VIRTUAL_THREADS);
    }

    @Override
    public void execute(boolean sync) {
        AgentController.triggerThreadDump(includeVirtualThreads, label);
    }
}
