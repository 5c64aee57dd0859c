/*
 * A condition that is true when configLevel is unset or equals 1, and false for any other level.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * Internal class - simple utility that evaluates a boolean expression.
 */
public class I4jScript_Internal_451 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context) throws Exception {
        Integer level = (Integer)context.getVariable("configLevel");
        // level != 1 unboxes the Integer and compares numerically: null gives true, 1 gives true,
        // and 2 gives false. A value that is not an Integer fails the cast on the line above.
        if (level != null && level != 1) {
            return false;
        }
        return true;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0]));
    }

}
