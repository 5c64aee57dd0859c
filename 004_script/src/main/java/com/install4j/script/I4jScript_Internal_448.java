/*
 * A condition that is true while wasConfigured is false, the same test that guards the default
 * data-directory choice in I4jScript_Internal_447.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * Internal class - simple utility that evaluates a boolean expression.
 */
public class I4jScript_Internal_448 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context) throws Exception {
        return !context.getBooleanVariable("wasConfigured");
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        // Only the context at parameters[0] is read; the result is wrapped as a boolean.
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0]));
    }

}
