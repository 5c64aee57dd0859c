/*
 * Acts as a yes/no condition: it returns false on macOS when not running as the macOS installer,
 * or whenever noPrivileges is true, and returns true in every other case.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * Internal class - simple utility that evaluates a boolean expression.
 */
public class I4jScript_Internal_436 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // The && operator binds tighter than ||, so the two macOS checks act as one test, and
        // noPrivileges alone is enough to return false; for example, Windows with noPrivileges
        // true gives false.
        if (Util.isMacOS() && !Util.isMacosInstaller() || context.getBooleanVariable("noPrivileges"))
            return false;
        return true;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
