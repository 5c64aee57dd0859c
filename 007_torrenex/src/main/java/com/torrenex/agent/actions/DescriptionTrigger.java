/*
 * Reads a description, a dashed flag and an optional custom color once, then passes them to
 * JProfilerController.printTaggedMessage on each execute. The color stays null unless
 * useCustomColor is true, and then null is sent in place of an RGB int.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.core.JProfilerController;
import com.torrenex.agent.xml.ConfigNode;

import java.awt.Color;

public class DescriptionTrigger extends Trigger {
    private String description;
    private Color color;
    private boolean dashed;
    
    public DescriptionTrigger(ConfigNode node) {
        description = node.getAttribute("description");
        if(node.getBooleanAttribute("useCustomColor", false)) {
            // new Color(int) uses the low 24 bits as RGB and sets alpha to 255, so customColor
            // 0x00FF00 later gives getRGB() 0xFF00FF00.
            int i = node.getIntAttribute("customColor", 0);
            color = new Color(i);
        }
        
        dashed = node.getBooleanAttribute("dashed", false);
    }
    
    @Override
    public void execute() {
        JProfilerController.printTaggedMessage(description, color != null ? Integer.valueOf(color.getRGB()) : null, dashed);
    }

}
