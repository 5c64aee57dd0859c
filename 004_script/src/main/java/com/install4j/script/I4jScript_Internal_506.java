package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_506 extends Script {

    private static final long serialVersionUID = 1L;

    /**
     * The file is resolved against the destination, and the check is made on its parent folder,
     * where the file would be written, not on the file itself.
     */
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        File warFile = context.getDestinationFile((String)context.getVariable("warFile"));
        // The file lookup runs every time, but the folder is only checked when "createWar" is
        // true. Example: createWar true and a read-only parent folder give true; createWar false
        // gives false whatever the folder's state.
        return context.getBooleanVariable("createWar") ? !InstallerUtil.checkWriteable(warFile.getParentFile()) : false;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
