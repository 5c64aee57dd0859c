package com.torrenex.agent.base.settings2;

import com.torrenex.agent.trigger.TraceLog;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Prints a message to the trigger log.
 */
public class MessageAction extends TriggerAction {

    public final static String DEFAULT_MESSAGE = "";

    private String message;

    /**
     * Creates the action. Reads the config data from the action node.
     *
     * @param node the config node with the action config data.
     */
    public MessageAction(ConfigNode node) {
        // A missing message gives an empty string, and execute then prints an empty line.
        message = node.getString("message", DEFAULT_MESSAGE);
    }

    @Override
    public void execute(boolean sync) {
        TraceLog.out.println(message);
    }
}
