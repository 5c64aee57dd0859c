/*
 * A form-component callback that shows or hides the component with id 3766, following the boolean
 * passed as the fourth parameter.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_449 extends Script {
    static final private long serialVersionUID = 1;

    private void eval(InstallerContext context, FormComponent component, FormEnvironment formEnvironment, boolean valueChanging) throws Exception {
        // The component parameter is overwritten, so the component that triggered the callback is
        // never changed itself.
        component = formEnvironment.getFormComponentById("3766");
        component.setVisible(valueChanging);
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        // The Boolean in parameters[3] is unboxed, so a null there throws NullPointerException;
        // the callback returns null because it has no result.
        eval((InstallerContext)parameters[0],(FormComponent)parameters[1],(FormEnvironment)parameters[2],(Boolean)parameters[3]);
        return null;
    }

}
