/*
 * Creates an empty temporary file named with a torrenex prefix and a .properties suffix, and
 * returns its absolute path as the script result.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_458 extends Script {
    static final private long serialVersionUID = 1;

    private Object eval(InstallerContext context, InstallAction action) throws Exception {
        File file = File.createTempFile("torrenex", ".properties");
        // The file is removed only when the JVM exits normally, so every use of the path must
        // happen before the installer ends.
        file.deleteOnExit();
        return file.getAbsolutePath();
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
