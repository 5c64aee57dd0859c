package com.torrenex.agent.base.settings2;

import com.torrenex.agent.xml.ConfigNode;

/**
 * Trigger action that allows a label to be specified.
 */
public abstract class LabelledAction extends TriggerAction {

    protected final String label;

    public LabelledAction(ConfigNode node) {
        // A missing label becomes an empty string, never null.
        this.label = node.getString("label", "");
    }
}
