/*
 * Chooses a default data directory for the platform and stores it in dataDirectory, but only when
 * wasConfigured is false, so a value that is already configured is kept. The script always returns
 * true.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_447 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // The same flag is negated by I4jScript_Internal_448, so both scripts agree on when a
        // default should be supplied.
        if (!context.getBooleanVariable("wasConfigured")) {
            String dataDirPath;
            if (Util.isWindows()) {
                // On Windows, the path is a torrenex folder inside the ProgramData directory that
                // WinFileSystem reports.
                dataDirPath = new File(WinFileSystem.getProgramDataDirectory(), "torrenex").getPath();
            } else {
                // On other platforms, full admin rights select the fixed system path; without
                // them, the data goes under the installation directory, so /opt/app becomes
                // /opt/app/data.
                if (Util.hasFullAdminRights()) {
                    dataDirPath = "/var/opt/torrenex";
                } else {
                    dataDirPath = new File(context.getInstallationDirectory(), "data").getAbsolutePath();
                }
            }
            // The value is stored as a String path, which I4jScript_Internal_446 and
            // I4jScript_Internal_463 cast back with (String).
            context.setVariable("dataDirectory", dataDirPath);
        }
        return true;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
