package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_519 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context) throws Exception {
        // True when a non-empty password is set that is not yet in obfuscated form
        Object externalDbPassword = context.getVariable("externalDbPassword");
        // Null and non-String values both give false. Examples: "secret" gives true, "OBF:abc" and
        // "" give false. The prefix test is case-sensitive and untrimmed, so " OBF:abc" gives
        // true.
        if (externalDbPassword instanceof String) {
            String pw = (String)externalDbPassword;
            return !pw.isEmpty() && !pw.startsWith("OBF:");
        } else {
            return false;
        }
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0]));
    }
}
