/*
 * Unconfigured trigger whose execute only calls JProfilerController.flushEvents.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.core.JProfilerController;

public class GcTrigger extends Trigger {
    @Override
    public void execute() {
        JProfilerController.flushEvents();
    }
}
