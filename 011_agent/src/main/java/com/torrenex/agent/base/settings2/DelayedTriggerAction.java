package com.torrenex.agent.base.settings2;

import com.torrenex.agent.actions.Callback;
import com.torrenex.agent.base.trigger.TriggerManager;
import com.torrenex.agent.xml.ConfigNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A trigger action that waits for a certain time before executing one or more actions.
 */
public class DelayedTriggerAction extends TriggerAction implements Callback {

    public final static int DEFAULT_TIME = 1;
    public final static String DEFAULT_TIME_UNIT = "m";

    private long delayMillis;
    private List<TriggerAction> actions = new ArrayList<TriggerAction>();

    /**
     * Creates the action. Reads the config data from the action node.
     *
     * @param node the config node with the action config data.
     */
    public DelayedTriggerAction(ConfigNode node) {
        delayMillis = TriggerManager.toMillis(node.getInt("time", DEFAULT_TIME), node.getString("timeUnit", DEFAULT_TIME_UNIT));
    }

    /**
     * Adds an action to this trigger.
     *
     * @param action the action to add
     */
    public void addAction(TriggerAction action) {
        // Actions run in the order they are added.
        actions.add(action);
    }

    @Override
    public void execute(final boolean sync) {
        // Each execution starts its own daemon thread. A pending delay never keeps the JVM alive,
        // and repeated triggers run side by side.
        new Thread("_jprofiler_trigger_sleep") {
            {
                setDaemon(true);
            }

            @Override
            public void run() {
                DelayedTriggerAction.this.sleep();
                for (Iterator iter = actions.iterator(); iter.hasNext();) {
                    TriggerAction action = (TriggerAction) iter.next();
                    // The caller's sync flag is passed on to each delayed action.
                    action.execute(sync);
                }
            }
        }.start();
    }

    private void sleep() {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sleeps in the calling thread. Subsequent actions are not executed here; an error is printed if there are any.
     */
    @Override
    public void executeDeferred() {
        sleep();
        if (!actions.isEmpty()) {
            System.err.println("JProfiler> ERROR: Sleep trigger action contains subsequent actions, but was executed immediately.");
        }
    }
}
