package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.io.PointerUtil;
import com.torrenex.agent.base.io.ExtendedDataOutput;

import java.io.IOException;

/**
 * Common superclass for classes that implement certain trigger actions. Each trigger action reads its config
 * data and performs the actual action.
 */
public abstract class TriggerAction {

    /**
     * Runs the action.
     */
    abstract public void execute(boolean sync);

    /**
     * @return true if this is an asynchronous action.
     */
    public boolean isAsync() {
        // Actions are synchronous unless a subclass overrides this.
        return false;
    }

    /**
     * Does nothing by default. An action can override this method to read additional settings.
     */
    public void readHeader(PointerUtil util) throws IOException {
    }

    /**
     * Does nothing by default. An action can override this method if it allows contained action records.
     */
    public void readRecord(ExtendedDataOutput record, int version) throws IOException {
    }

}
