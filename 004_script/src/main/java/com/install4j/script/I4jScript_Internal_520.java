package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_520 extends Script {

    private static final long serialVersionUID = 1L;

    private Object eval(InstallerContext context, InstallAction action) throws Exception {
        Object obfuscatedDbPassword = context.getVariable("obfuscatedDbPassword");
        if (obfuscatedDbPassword instanceof String) {
            // The value is trimmed before the prefix test. Example: "  OBF:abc\n" passes and
            // yields "OBF:abc", while "obf:abc" fails because the test is case-sensitive.
            String obfuscated = ((String)obfuscatedDbPassword).trim();
            if (obfuscated.startsWith("OBF:")) {
                return obfuscated;
            }
        }
        // Reached when the variable is null, is not a String, or lacks the prefix after trimming.
        return "error_obfuscating_password";
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
