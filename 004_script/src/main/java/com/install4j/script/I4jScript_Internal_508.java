package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_508 extends Script {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a uniquely named directory in the system temp folder, holding empty "api" and "doc"
     * subdirectories. The File for that new directory is the result passed back to the installer
     * runtime.
     */
    private Object eval(InstallerContext context, InstallAction action) throws Exception {
        // Turn a fresh temp file into a directory with "api" and "doc" subdirectories
        File tempServerRoot = File.createTempFile("torrenex", "");
        // createTempFile leaves a regular file behind. It must be deleted before mkdir can create
        // a directory of the same name, so these two steps have to stay in this order.
        tempServerRoot.delete();
        tempServerRoot.mkdir();
        new File(tempServerRoot, "api").mkdir();
        new File(tempServerRoot, "doc").mkdir();
        // The returned value is a File, not a boolean, and goes through PrimitiveWrapper.wrap like
        // the other results.
        return tempServerRoot;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
