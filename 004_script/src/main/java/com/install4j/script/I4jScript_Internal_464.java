/*
 * Returns the absolute path of torrenex_recording_config.xml beside the installer media when that
 * file exists, and null otherwise.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_464 extends Script {
    static final private long serialVersionUID = 1;

    private Object eval(InstallerContext context, InstallAction action) throws Exception {
        // If sys.mediaDir is unset, new File(null, name) treats the name as a plain relative path,
        // resolved against the working directory.
        File recordingConfig = new File((String)context.getVariable("sys.mediaDir"), "torrenex_recording_config.xml");
        if (recordingConfig.exists()) {
            return recordingConfig.getAbsolutePath();
        }
        // Null is the only result when the file is missing, so any caller must check for it.
        return null;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
