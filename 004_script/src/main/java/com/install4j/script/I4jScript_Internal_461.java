package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_461 extends Script {
    static final private long serialVersionUID = 1;

    private Object eval(InstallerContext context, InstallAction action) throws Exception {
        Object passwordObj = context.getVariable("obfuscatedDbPassword");
        if (passwordObj instanceof String) {
            // Trimming happens before the prefix test, so " OBF:abc " passes and is returned as
            // "OBF:abc".
            String password = ((String)passwordObj).trim();
            if (password.startsWith("OBF:")) {
                return password;
            }
        }
        // Null, non-String and unprefixed values all reach this marker string, so the result is
        // never null.
        return "error_obfuscating_password";
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
