/*
 * Makes sure the directory named by dataDirectory exists, along with an ssl subdirectory, and
 * returns false only when the data directory cannot be created.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_463 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        File dataDirectory = new File((String)context.getVariable("dataDirectory"));
        // mkdirs also creates any missing parents. The exists() check comes first because mkdirs
        // returns false for a directory that is already there, which would otherwise be reported
        // as an error.
        if (!dataDirectory.exists() && !dataDirectory.mkdirs()) {
            Util.logError(null, "Data directory " + dataDirectory + " could not be created");
            return false;
        }
        // The result of mkdir is ignored, so an ssl directory that already exists, or one that
        // cannot be created, still leads to true.
        new File(dataDirectory,"ssl").mkdir();
        return true;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
