/*
 * Base trigger that reads an optional name attribute, defaulting to the empty string.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.xml.ConfigNode;

public abstract class NamedTrigger extends Trigger {
    
    // 名称
    protected String name;
    
    public NamedTrigger(ConfigNode node) {
        name = node.getAttribute("name", "");
        
    }
    
}
