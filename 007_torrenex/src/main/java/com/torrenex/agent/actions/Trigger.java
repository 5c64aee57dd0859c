package com.torrenex.agent.actions;

import com.torrenex.agent.io.PointerInput;
import com.torrenex.agent.io.PointerOutput;

import java.io.IOException;

/**
 * Describes the action to perform for a certain trigger event.
 */

public abstract class Trigger {
    /**
     * This method is called when a trigger event occurs.
     */
    public abstract void execute();
    
    /**
     * Defaults to false. NoOp, probe, thread status and timer triggers return true.
     */
    public boolean isBackground() {
        return false;
    }
    
    /**
     * No-op defaults; subclasses override only what they need.
     */
    public void prepare(PointerInput input) throws IOException {
    }
    
    public void handleEvent(PointerOutput pointerOutput, int i) throws IOException {
    }
}
