/*
 * Adds a styled bookmark through AgentController, using a description, an optional custom color
 * and a dashed flag read from the config node when the action is built.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

public class MarkerAction extends TriggerAction {

    public final static String DEFAULT_DESCRIPTION = "";
    public final static int DEFAULT_CUSTOM_COLOR = 0;
    public final static boolean DEFAULT_USE_CUSTOM_COLOR = false;
    public final static boolean DEFAULT_DASHED = false;

    private String description;
    private int customColor;
    private boolean dashed;

    public MarkerAction(ConfigNode node) {
        this.description = node.getString("description", DEFAULT_DESCRIPTION);
        // The custom color is read only when useCustomColor is set; otherwise customColor keeps
        // the int default of 0, which equals DEFAULT_CUSTOM_COLOR.
        if (node.getBoolean("useCustomColor", DEFAULT_USE_CUSTOM_COLOR)) {
            this.customColor = node.getInt("customColor", DEFAULT_CUSTOM_COLOR);
        }
        this.dashed = node.getBoolean("dashed", DEFAULT_DASHED);
    }

    @Override
    public void execute(boolean sync) {
        AgentController.addStyledBookmark(description, customColor, dashed);
    }
}
