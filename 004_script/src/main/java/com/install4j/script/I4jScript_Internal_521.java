package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.torrenex.installer.PropertiesUtil;

public class I4jScript_Internal_521 extends Script {

    private static final long serialVersionUID = 1L;

    /**
     * Writes installer variables back into the properties file in the destination, limited to the
     * property names saved by the earlier loading step, and then reports success.
     */
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // The loading step must run first. If the names variable is unset, null is passed through;
        // if it holds anything other than a String[], the cast throws ClassCastException.
        PropertiesUtil.mergeUtf8PropertiesFile(context.getDestinationFile("torrenex.properties"), true, context, (String[])context.getVariable("torrenexPropertyNames"));
        return true;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
