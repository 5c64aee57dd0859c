package com.torrenex.agent.actions;

import com.torrenex.agent.core.JProfilerController;
import com.torrenex.agent.xml.ConfigNode;

import java.io.File;

/**
 * Saves a snapshot to the file (numbered if asked for) on a thread of its own; deferred in the calling thread.
 */
public class SaveSnapshotAction extends Trigger implements Callback {
    private String file;
    private boolean numbered;

    public SaveSnapshotAction(ConfigNode node) {
        file = node.getAttribute("file", "");
        numbered = node.getBooleanAttribute("number", false);
    }

    @Override
    public void execute() {
        JProfilerController.saveSnapshotWith(snapshotFile(), false);
    }

    @Override
    public void executeDeferred() {
        JProfilerController.saveSnapshotWith(snapshotFile(), true);
    }

    private File snapshotFile() {
        return new File(StreamUtils.fileName(file, ".jps", numbered));
    }
}
