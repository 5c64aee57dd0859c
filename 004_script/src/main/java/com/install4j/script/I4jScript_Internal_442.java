/*
 * A condition that is true when the installer is not in console mode; the screen is cast from
 * parameters[1] but never used.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * Internal class - simple utility that evaluates a boolean expression.
 */
public class I4jScript_Internal_442 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception {
        // Returns the exact opposite of I4jScript_Internal_441 for the same context, so exactly
        // one of the two is true on any run.
        return !context.isConsole();
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallerScreen)parameters[1]));
    }

}
