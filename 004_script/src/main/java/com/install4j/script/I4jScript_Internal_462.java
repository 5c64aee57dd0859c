package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.torrenex.installer.PropertiesUtil;

public class I4jScript_Internal_462 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // Writes back only the property names that _445 collected from the bundled file.
        // torrenexPropertyNames must hold a String[], or the cast fails.
        PropertiesUtil.mergeUtf8PropertiesFile(context.getDestinationFile("torrenex.properties"), true, context, (String[])context.getVariable("torrenexPropertyNames"));
        return true;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
