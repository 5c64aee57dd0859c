package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.callback.ContextCallback;
import com.torrenex.agent.base.config.ConfigLookup;
import com.torrenex.agent.base.session.SessionLoader;
import com.torrenex.agent.trigger.TraceLog;
import com.torrenex.agent.xml.ConfigNode;

/**
 * A trigger action that can call a trigger script.
 */
public class ScriptAction extends TriggerAction {

    private String scriptName;
    private ContextCallback contextCallback;
    private boolean loaded = false;

    /**
     * Creates the action. Reads the config data from the action node.
     *
     * @param node the config node with the action config data.
     */
    public ScriptAction(ConfigNode node) {
        scriptName = ConfigLookup.lookup(node, "script");
    }

    @Override
    public void execute(boolean sync) {
        // load the script lazily on first execution
        if (scriptName.length() != 0 && !loaded) {
            load();
        }
        // A missing or failed script leaves contextCallback null, and execute then does nothing.
        if (contextCallback != null) {
            try {
                contextCallback.onContext(GlobalContextStore.getInstance());
            } catch (Throwable th) {
                TraceLog.out.println("Script " + scriptName + " threw an exception.");
                th.printStackTrace(TraceLog.out);
            }
        }
    }

    private void load() {
        try {
            contextCallback = (ContextCallback) SessionLoader.instantiate(scriptName, ClassLoader.getSystemClassLoader());
        } catch (Throwable t) {
            TraceLog.out.println("Could not load script " + scriptName);
            t.printStackTrace(TraceLog.out);
        }
        // Set even after a failure, so a script that does not compile is tried only once.
        loaded = true;
    }

}
