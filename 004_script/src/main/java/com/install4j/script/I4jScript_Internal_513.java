package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JTextField;

public class I4jScript_Internal_513 extends Script {

    private static final long serialVersionUID = 1L;

    /**
     * A text-field form script that always answers false. It reads none of the context, component,
     * environment or text field it receives, so its result cannot change with what the user types.
     */
    private boolean eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, JTextField textfield) throws Exception {
        return false;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        // The arguments are still cast in order, so a wrong type in any of the four slots throws
        // ClassCastException before the constant is returned.
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (FormComponent) args[1], (FormEnvironment) args[2], (JTextField) args[3]));
    }
}
