/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.api.update;

/**
 * One downloadable installer of an update descriptor.
 */
public class UpdateDescriptorEntry {
    private final String fileName;

    public UpdateDescriptorEntry(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
