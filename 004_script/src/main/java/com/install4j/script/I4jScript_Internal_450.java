/*
 * A condition attached to a text-field form component that always evaluates to false, whatever
 * context, component, environment or field it receives.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JTextField;

/**
 * Internal class - simple utility that evaluates a boolean expression.
 */
public class I4jScript_Internal_450 extends Script {
    static final private long serialVersionUID = 1;

    private boolean eval(InstallerContext context, FormComponent component, FormEnvironment formEnvironment, JTextField textField) throws Exception {
        // None of the four arguments is read, so nothing typed into the field can change the
        // result.
        return false;
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        // All four parameters are still cast, so a wrong type in any position throws
        // ClassCastException before eval runs.
        return PrimitiveWrapper.wrap(eval((InstallerContext)parameters[0],(FormComponent)parameters[1],(FormEnvironment)parameters[2],(JTextField)parameters[3]));
    }

}
