/*
 * Holds the writer that all trigger log output goes to, an auto-flushing standard output writer by
 * default; configure replaces it with a file or standard error writer according to the triggers
 * element's logTarget attribute.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Special class which encapsulates the logging target
 * of triggers.
 */
public class TriggerLog {
    /** The current writer. */
    public static PrintWriter writer = new PrintWriter(System.out, true);

    public static void configure(ConfigNode triggersNode)
    {
        String logTarget = triggersNode.getAttribute("logTarget");
        try {
            if ("file".equals(logTarget)) {
                writer = new PrintWriter(new FileWriter(triggersNode.getAttribute("logFile")), true);
            }
            else if ("stderr".equals(logTarget)) {
                    writer = new PrintWriter(System.err, true);
            }
        }
        catch (IOException ioex) {
            // If the log file cannot be opened, the previous writer stays in use.
            ioex.printStackTrace();
            return;
        }
    }
}
