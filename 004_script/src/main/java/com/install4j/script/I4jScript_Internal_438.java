/*
 * Ties the file set named Test, and the sys.adminRights variable, to the noPrivileges flag, and
 * always returns true.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_438 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // The Test file set ends up selected exactly when noPrivileges is true, and deselected
        // otherwise.
        context.getFileSetByName("Test").setSelected(context.getBooleanVariable("noPrivileges"));
        // sys.adminRights is only ever set to false here, never to true; when noPrivileges is
        // false, its current value stays as it is.
        if (context.getBooleanVariable("noPrivileges"))
            context.setVariable("sys.adminRights", false);
        return true;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
