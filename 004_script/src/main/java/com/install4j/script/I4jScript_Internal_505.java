/*
 * Answers whether the file named by the "warFile" installer variable is still missing from the
 * destination. A missing file gives true and an existing file gives false.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_505 extends Script {

    private static final long serialVersionUID = 1L;

    private Object eval(InstallerContext context, InstallAction action) throws Exception {
        File warFile = context.getDestinationFile((String)context.getVariable("warFile"));
        // The installer runtime receives the boolean from eval as an Object, after evaluate passes
        // it through PrimitiveWrapper.wrap.
        return !warFile.exists();
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
