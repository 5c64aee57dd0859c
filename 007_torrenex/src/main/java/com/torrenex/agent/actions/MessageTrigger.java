/*
 * Prints the message attribute, read once in the constructor, as a line on TraceLog.out each time
 * execute runs.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.trigger.TraceLog;
import com.torrenex.agent.xml.ConfigNode;

/**
 * trace日志触发器
 */

public class MessageTrigger extends Trigger {

    private String message;

    public MessageTrigger(ConfigNode node) {
        message = node.getAttribute("message");
    }

    @Override
    public void execute() {
        TraceLog.out.println(message);
    }
}
