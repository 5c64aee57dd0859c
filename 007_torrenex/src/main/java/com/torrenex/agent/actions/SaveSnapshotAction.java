package com.torrenex.agent.actions;

import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.xml.ConfigNode;

import java.io.File;

/**
 * Saves a snapshot to the file, numbered if asked for, through the controller facade.
 */
public class SaveSnapshotAction extends Trigger {
    private String file;
    private boolean numbered;

    public SaveSnapshotAction(ConfigNode node) {
        file = node.getAttribute("file", "");
        numbered = node.getBooleanAttribute("number", false);
    }

    @Override
    public void execute() {
        ProbeControl.loadConfig(new File(StreamUtils.fileName(file, ".jps", numbered)));
    }
}
