/*
 * A condition that is true only when the installer variable sys.confirmedUpdateInstallation reads
 * as true.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * Internal class - simple utility that evaluates a boolean expression.
 */
public class I4jScript_Internal_440 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context) throws Exception {
        return context.getBooleanVariable("sys.confirmedUpdateInstallation");
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        // Only parameters[0] is read and cast to the context; any further entries in the array are
        // ignored.
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0]));
    }

}
