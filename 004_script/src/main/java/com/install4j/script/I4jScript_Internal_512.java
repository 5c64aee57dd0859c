package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_512 extends Script {

    private static final long serialVersionUID = 1L;

    /**
     * Shows or hides the form component with id "3766", following the visibility flag passed to
     * this form script.
     */
    private void eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, boolean visible) throws Exception {
        formEnvironment.getFormComponentById("3766").setVisible(visible);
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        // args[3] is cast to Boolean and then unboxed into the boolean parameter, so a null value
        // in that slot would throw before eval runs.
        eval((InstallerContext) args[0], (FormComponent) args[1], (FormEnvironment) args[2], (Boolean) args[3]);
        // The visibility callback has no result, so null is returned.
        return null;
    }
}
