package com.torrenex.agent.actions;

import com.torrenex.agent.trigger.TriggerManager;
import com.torrenex.agent.xml.ConfigNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Waits (time and timeUnit, one minute by default) and then runs the actions that follow it, on a thread of
 * its own; deferred, as at the VM's end, in the calling thread.
 */
public class SleepAction extends Trigger implements Callback {
    private long delay;
    private List<Trigger> actions = new ArrayList<Trigger>();

    public SleepAction(ConfigNode node) {
        delay = TriggerManager.toMillis(node.getIntAttribute("time", 1), node.getAttribute("timeUnit", "m"));
    }

    public void addAction(Trigger action) {
        actions.add(action);
    }

    @Override
    public void execute() {
        new Thread("_torrenex_trigger_sleep") {
            {
                setDaemon(true);
            }

            @Override
            public void run() {
                executeDeferred();
            }
        }.start();
    }

    @Override
    public void executeDeferred() {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        TriggerManager.runTriggers(actions);
    }
}
