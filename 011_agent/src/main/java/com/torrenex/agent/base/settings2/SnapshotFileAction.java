package com.torrenex.agent.base.settings2;

import com.torrenex.agent.actions.Callback;
import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.xml.ConfigNode;

import java.io.File;

/**
 * Triggers writing a snapshot to a file.
 */
public class SnapshotFileAction extends TriggerAction implements Callback {

    public final static String DEFAULT_FILE = "";
    public final static boolean DEFAULT_NUMBER = false;

    private String file;
    private boolean number;

    /**
     * Creates the action. Reads the config data from the action node.
     *
     * @param node the config node with the action config data.
     */
    public SnapshotFileAction(ConfigNode node) {
        file = node.getString("file", DEFAULT_FILE);
        number = node.getBoolean("number", DEFAULT_NUMBER);
    }

    /**
     * Saves without blocking. executeDeferred does the same but blocks.
     */
    @Override
    public void execute(boolean sync) {
        writeSnapshot(false);
    }

    @Override
    public void executeDeferred() {
        writeSnapshot(true);
    }

    private void writeSnapshot(boolean blocking) {
        // The name is resolved on every run. With numbering, each save gets the next free index,
        // e.g. ".0.jps", then ".1.jps".
        final String fileName = FileUtils.uniqueFileName(file, SNAPSHOT_EXTENSION, number);
        AgentController.saveSnapshot(new File(fileName), blocking);
    }

    private static final String SNAPSHOT_EXTENSION = ".jps";
}
