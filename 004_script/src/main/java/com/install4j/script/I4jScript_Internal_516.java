package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_516 extends Script {

    private static final long serialVersionUID = 1L;

    /**
     * Ticks the checkbox unless "healthCheckPort" is unset or zero, so the box mirrors the value
     * stored by the screen's leave script.
     */
    private void eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, JCheckBox checkbox) throws Exception {
        Object healthCheckPort = context.getVariable("healthCheckPort");
        // The comparison is on the text form, so any numeric type works. Example: Long 0 gives "0"
        // and the box is unticked; 8080 gives ticked; null gives unticked without calling
        // toString.
        checkbox.setSelected(healthCheckPort != null && !healthCheckPort.toString().equals("0"));
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        eval((InstallerContext) args[0], (FormComponent) args[1], (FormEnvironment) args[2], (JCheckBox) args[3]);
        return null;
    }
}
