/*
 * Sets a checkbox from healthCheckPort: checked when a port value is present and is not 0.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_453 extends Script {
    static final private long serialVersionUID = 1;

    private void eval(InstallerContext context, FormComponent component, FormEnvironment formEnvironment, JCheckBox checkBox) throws Exception {
        Object port = context.getVariable("healthCheckPort");
        // The test compares toString() rather than a number, so any stored type works: 0L or "0"
        // unchecks the box, 8080 checks it, and null unchecks it.
        checkBox.setSelected(port != null && !port.toString().equals("0"));
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        eval((InstallerContext)parameters[0],(FormComponent)parameters[1],(FormEnvironment)parameters[2],(JCheckBox)parameters[3]);
        return null;
    }

}
