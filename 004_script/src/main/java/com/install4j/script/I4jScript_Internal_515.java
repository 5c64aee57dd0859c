package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_515 extends Script {

    private static final long serialVersionUID = 1L;

    /**
     * Before the screen is left, sets "healthCheckPort" to zero when the "healthCheckPortUsed"
     * flag is false, then lets the screen proceed by returning true.
     */
    private boolean eval(InstallerContext context, InstallerScreen screen, FormEnvironment environment) throws Exception {
        if (!context.getBooleanVariable("healthCheckPortUsed")) {
            // 0L is stored as a Long. The health-check checkbox script compares the value's text
            // with "0", so this reset makes the box show as unticked on the next visit.
            context.setVariable("healthCheckPort", 0L);
        }
        return true;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1], (FormEnvironment) args[2]));
    }
}
