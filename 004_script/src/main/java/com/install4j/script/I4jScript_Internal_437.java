/*
 * Registers the installer variables dataDirectory and torrenex.noService as response-file
 * variables, then reports success.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_437 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // The two registrations do not depend on each other, so their order does not matter here;
        // the result is true whenever neither call throws.
        context.registerResponseFileVariable("dataDirectory");
        context.registerResponseFileVariable("torrenex.noService");
        return true;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
