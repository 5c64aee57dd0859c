package com.torrenex.agent.actions;

import com.torrenex.agent.trigger.TraceLog;
import com.torrenex.agent.trigger.TriggerManager;
import com.torrenex.agent.util.ConfigKeys;
import com.torrenex.agent.util.Script;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Runs a compiled script without arguments; it is loaded on the first run, and its failures go to the trace
 * log.
 */
public class ScriptAction extends Trigger {
    private String scriptName;
    private Script script;

    public ScriptAction(ConfigNode node) {
        scriptName = ConfigKeys.getCompiledClassName(node, "script");
    }

    @Override
    public void execute() {
        if (scriptName == null || scriptName.length() == 0) {
            return;
        }
        try {
            if (script == null) {
                script = TriggerManager.newScript(scriptName, ClassLoader.getSystemClassLoader());
            }
            script.execute(new Object[0]);
        } catch (Throwable t) {
            TraceLog.out.println("Script " + scriptName + " failed.");
            t.printStackTrace(TraceLog.out);
        }
    }
}
