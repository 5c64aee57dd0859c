/*
 * Builds the full path of a downloaded update file by joining the updater's download directory
 * variable with the file name of the update descriptor entry, then hands it back through evaluate.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_497 extends Script {

    private static final long serialVersionUID = 1L;

    // Full path of the downloaded update file inside the updater's download directory.
    private Object eval(InstallerContext _context, final InstallAction _action) throws Exception {
        // The updateDescriptorEntry variable must hold an UpdateDescriptorEntry, or the cast
        // throws ClassCastException.
        return _context
            .getVariable("updaterDownloadLocation") + File.separator
            + ((UpdateDescriptorEntry) _context
                .getVariable("updateDescriptorEntry")).getFileName();
    }

    protected Object evaluate(final Object[] parameters) throws Exception {
        // Expects the context at index 0 and the action at index 1.
        return PrimitiveWrapper.wrap(eval((InstallerContext) parameters[0],
                (InstallAction) parameters[1]));
    }

}
