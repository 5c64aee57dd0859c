/*
 * A condition that is true when an entry named demo exists under the installation directory.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

/**
 * Internal class - simple utility that evaluates a boolean expression.
 */
public class I4jScript_Internal_466 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        File demoDir = new File(context.getInstallationDirectory(), "demo");
        // exists() is true for a file named demo as well as a directory, and false when the
        // installation directory itself is missing.
        return demoDir.exists();
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
