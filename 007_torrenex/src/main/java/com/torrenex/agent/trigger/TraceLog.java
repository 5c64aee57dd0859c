/*
 * Holds the shared auto-flushing PrintWriter that trigger actions write trace output to, standard
 * output by default, and lets the triggers config redirect it.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class TraceLog {
    public static PrintWriter out = new PrintWriter(System.out, true);
    
    /**
     * 尝试初始化trace日志打印位置
     */
    public static void init(ConfigNode node) {
        String str = node.getAttribute("logTarget");
        // "file" opens logFile, replacing its contents; if that fails the trace is printed and out
        // stays as before. Any other value, null included, also leaves out unchanged.
        if("file".equals(str)) {
            try {
                out = new PrintWriter(new FileWriter(node.getAttribute("logFile")), true);
            } catch(IOException e) {
                e.printStackTrace();
            }
        } else if("stderr".equals(str)) {
            out = new PrintWriter(System.err, true);
        }
        
    }
}
