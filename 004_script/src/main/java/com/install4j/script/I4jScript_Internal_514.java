package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_514 extends Script {

    private static final long serialVersionUID = 1L;

    /**
     * True when the "configLevel" variable is unset or equal to 1.
     */
    private boolean eval(InstallerContext context) throws Exception {
        Integer configLevel = (Integer)context.getVariable("configLevel");
        // The null test must come first, because comparing a null Integer with 1 unboxes it and
        // throws. Examples: null gives true, 1 gives true, 2 gives false.
        return configLevel == null || configLevel == 1;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0]));
    }
}
