/*
 * A condition that is true only when externalDbPassword is a non-empty String that does not
 * already start with OBF:.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * Internal class - simple utility that evaluates a boolean expression.
 */
public class I4jScript_Internal_460 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context) throws Exception {
        Object obj = context.getVariable("externalDbPassword");
        // Null and values that are not Strings both fail this test and give false.
        if (!(obj instanceof String)) {
            return false;
        }
        String s = (String)obj;
        // For example, "" gives false, "OBF:abc" gives false, and "pw1" gives true; nothing is
        // trimmed, so " OBF:x" gives true.
        if (s.isEmpty() || s.startsWith("OBF:")) {
            return false;
        }
        return true;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0]));
    }

}
