/*
 * Reads an events flag and an optional comma-separated list of booleans from the config node. On
 * execute, it starts tracking under the inherited name with both values.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

public class EventSettings extends NamedAction {
    public static final boolean DEFAULT_EVENTS = false;

    private boolean events;
    private boolean[] specialFlags;

    public EventSettings(ConfigNode node) {
        super(node);
        events = node.getBoolean("events", DEFAULT_EVENTS);

        // A missing or blank recordSpecial leaves specialFlags null, and execute then passes null.
        // Otherwise each comma part becomes one entry, and any text other than a case-insensitive
        // "true" parses as false; for example, " true" with a leading space gives false.
        String recordSpecial = node.getString("recordSpecial", null);
        if (recordSpecial != null && recordSpecial.trim().length() > 0) {
            String[] flags = recordSpecial.split(",");
            specialFlags = new boolean[flags.length];
            for (int i = 0; i < flags.length; i++) {
                specialFlags[i] = Boolean.parseBoolean(flags[i]);
            }
        }
    }

    @Override
    public void execute(boolean initial) {
        AgentController.startTracking(name, events, specialFlags);
    }
}
