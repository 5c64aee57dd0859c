/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.api.context;

import java.io.File;

public interface InstallerContext extends Context {

    /**
     * True for a Boolean true or a value whose text is "true" in any case; false when unset.
     */
    boolean getBooleanVariable(String name);

    FileSetSetup getFileSetByName(String name);

    /**
     * Marks a variable to be saved to and read from the response file.
     */
    void registerResponseFileVariable(String name);

    /**
     * The folder with the installer's bundled resources.
     */
    File getResourceDirectory();

    /**
     * A path relative to the installation folder, resolved against it; an absolute path stays as it is.
     */
    File getDestinationFile(String path);

    File getInstallationDirectory();

    boolean isConsole();

    /**
     * Marks a file to be deleted by the uninstaller.
     */
    void registerUninstallFile(File file);
}
