package com.torrenex.agent.base.settings2;

import com.torrenex.agent.xml.ConfigNode;

/**
 * A trigger action that has a name.
 */
public abstract class NamedAction extends TriggerAction {

    protected String name;

    public NamedAction(ConfigNode node) {
        // A missing name becomes an empty string, never null.
        this.name = node.getString("name", "");
    }

}
