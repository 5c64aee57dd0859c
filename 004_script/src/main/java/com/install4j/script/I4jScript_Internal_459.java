package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.torrenex.installer.PropertiesUtil;

import java.io.File;
import java.util.Properties;

public class I4jScript_Internal_459 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // Reads the installed properties file first, then merges the file named by torrenexTempFile
        // into it. An unset torrenexTempFile makes new File(null) throw NullPointerException.
        Properties torrenexProperties = PropertiesUtil.readUtf8PropertiesFile(context.getDestinationFile("torrenex.properties"));
        PropertiesUtil.mergeUtf8PropertiesFile(new File((String)context.getVariable("torrenexTempFile")), true, context, torrenexProperties);
        return true;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
