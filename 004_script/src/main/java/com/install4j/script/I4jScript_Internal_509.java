package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_509 extends Script {

    private static final long serialVersionUID = 1L;

    /**
     * Registers the WAR file named by "warFile" so the uninstaller removes it, and reports
     * success.
     */
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // The path is built directly from the installation directory rather than through
        // getDestinationFile, so the name is taken as relative to that directory.
        File warFile = new File(context.getInstallationDirectory(), (String)context.getVariable("warFile"));
        context.registerUninstallFile(warFile);
        // Always returns true, whatever happens to the registration.
        return true;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
