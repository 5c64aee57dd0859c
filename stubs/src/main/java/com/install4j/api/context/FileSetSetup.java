/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.api.context;

/**
 * A named set of files of the installer project that is installed when selected.
 */
public class FileSetSetup {
    private final String name;
    private boolean selected = true;

    public FileSetSetup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
