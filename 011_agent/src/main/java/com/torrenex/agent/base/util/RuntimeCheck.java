package com.torrenex.agent.base.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Error texts of the agent's replies.
 */
public class RuntimeCheck {

    /**
     * The stack trace of a throwable as printed, after the heading line if one is given.
     */
    public static String getStackTrace(String heading, Throwable t) {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        if (heading != null) {
            writer.println(heading);
        }
        t.printStackTrace(writer);
        writer.flush();
        return text.toString();
    }
}
