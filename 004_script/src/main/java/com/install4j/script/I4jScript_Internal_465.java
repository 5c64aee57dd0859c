/*
 * A condition that is true when agentConfigFile holds any value and false when it is unset.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * Internal class - simple utility that evaluates a boolean expression.
 */
public class I4jScript_Internal_465 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // Only null gives false; an empty string, or a path to a file that does not exist, still
        // gives true.
        if (context.getVariable("agentConfigFile") != null) {
            return true;
        } else {
            return false;
        }
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
