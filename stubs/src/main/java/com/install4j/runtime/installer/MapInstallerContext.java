/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.runtime.installer;

import com.install4j.api.context.FileSetSetup;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The context that the stand-in hands to scripts: variables in a map, files answered from the installation
 * folder and resource folder that the run sets.
 */
public class MapInstallerContext implements InstallerContext {
    private final Map<String, Object> variables = new HashMap<>();
    private final Map<String, FileSetSetup> fileSets = new HashMap<>();
    private final Set<String> responseFileVariables = new LinkedHashSet<>();
    private final List<File> uninstallFiles = new ArrayList<>();
    private final File installationDirectory;
    private final File resourceDirectory;
    private final boolean console;

    public MapInstallerContext(File installationDirectory, File resourceDirectory, boolean console) {
        this.installationDirectory = installationDirectory.getAbsoluteFile();
        this.resourceDirectory = resourceDirectory.getAbsoluteFile();
        this.console = console;
    }

    @Override
    public Object getVariable(String name) {
        return variables.get(name);
    }

    @Override
    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    @Override
    public boolean getBooleanVariable(String name) {
        Object value = variables.get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    @Override
    public FileSetSetup getFileSetByName(String name) {
        return fileSets.computeIfAbsent(name, FileSetSetup::new);
    }

    @Override
    public void registerResponseFileVariable(String name) {
        responseFileVariables.add(name);
    }

    public Set<String> getResponseFileVariables() {
        return responseFileVariables;
    }

    @Override
    public File getResourceDirectory() {
        return resourceDirectory;
    }

    @Override
    public File getDestinationFile(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(installationDirectory, path);
    }

    @Override
    public File getInstallationDirectory() {
        return installationDirectory;
    }

    @Override
    public boolean isConsole() {
        return console;
    }

    @Override
    public void registerUninstallFile(File file) {
        uninstallFiles.add(file);
    }

    public List<File> getUninstallFiles() {
        return uninstallFiles;
    }
}
