/*
 * A screen hook that sets apiPort to 0 when apiPortUsed is false, always returning true.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_454 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallerScreen screen, FormEnvironment formEnvironment) throws Exception {
        if (!context.getBooleanVariable("apiPortUsed")) {
            // 0L stores a Long; because I4jScript_Internal_455 checks a box only when the port's
            // string form is not "0", that box then shows unchecked.
            context.setVariable("apiPort", 0L);
        }
        return true;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallerScreen)parameters[1],(FormEnvironment)parameters[2]));
    }

}
