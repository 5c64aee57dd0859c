package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_522 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context) throws Exception {
        // True when "restartServer" equals 0. The cast and unboxing mean an unset value throws
        // NullPointerException and a non-Integer throws ClassCastException, so the variable must
        // already hold an Integer.
        return (Integer)context.getVariable("restartServer") == 0;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0]));
    }
}
