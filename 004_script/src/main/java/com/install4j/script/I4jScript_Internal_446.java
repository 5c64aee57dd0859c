/*
 * Reports whether the dataDirectory variable holds an absolute path, returning that boolean as an
 * Object.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

/**
 * Internal class - simple utility that evaluates a boolean expression.
 */
public class I4jScript_Internal_446 extends Script {
    static final private long serialVersionUID = 1;

    private Object eval(InstallerContext context, InstallAction action) throws Exception {
        String dataDirectory = (String)context.getVariable("dataDirectory");
        // If dataDirectory is unset, new File(null) throws NullPointerException. For example,
        // "/var/opt/torrenex" gives true on Unix, and "data" gives false.
        return new File(dataDirectory).isAbsolute();
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
