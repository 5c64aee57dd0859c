/*
 * A condition that is true when no response file is in use, judged only by whether
 * sys.responseFile is unset.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * Internal class - simple utility that evaluates a boolean expression.
 */
public class I4jScript_Internal_444 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // Only null counts as absent; an empty string or any other value stored in
        // sys.responseFile gives false.
        if (context.getVariable("sys.responseFile") == null) {
            return true;
        } else {
            return false;
        }
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
