package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.torrenex.installer.PropertiesUtil;

public class I4jScript_Internal_511 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // The property names returned from loading the UTF-8 file are kept in
        // "torrenexPropertyNames", which the merge step later reads back as a String[]. Always
        // returns true.
        context.setVariable("torrenexPropertyNames",
                PropertiesUtil.utf8PropertiesFileToInstallerVariables(context.getDestinationFile("torrenex.properties"), context));
        return true;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
