/*
 * Loads torrenex.properties into installer variables in three layers: the copy bundled in the
 * resource directory, then a copy already at the destination, then one next to the installer
 * media. Each optional file is read after the ones before it, so for a name set by more than one
 * file, the later read is the last to run. Only the bundled read decides torrenexPropertyNames,
 * which I4jScript_Internal_462 later uses to write values back.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.torrenex.installer.PropertiesUtil;

import java.io.File;

public class I4jScript_Internal_445 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // Only this first call's result is kept as torrenexPropertyNames; names that appear only in
        // the two later files are not included.
        context.setVariable("torrenexPropertyNames", PropertiesUtil.utf8PropertiesFileToInstallerVariables(new File(context.getResourceDirectory(), "torrenex.properties"), context));
        // The destination copy is read only if it already exists, so on a first install this layer
        // is skipped.
        File usedProperties = context.getDestinationFile("torrenex.properties");
        if (usedProperties.exists()) {
            PropertiesUtil.utf8PropertiesFileToInstallerVariables(usedProperties, context);
        }
        // sys.mediaDir is cast to String, and the file placed beside the installer media is read
        // last, after the destination copy.
        File userProvidedProperties = new File((String)context.getVariable("sys.mediaDir"), "torrenex.properties");
        if (userProvidedProperties.exists()) {
            PropertiesUtil.utf8PropertiesFileToInstallerVariables(userProvidedProperties, context);
        }
        // Returns true even when neither optional file exists; only an exception from one of the
        // reads stops it.
        return true;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(InstallAction)parameters[1]));
    }

}
