package com.torrenex.agent.base;

import com.torrenex.agent.base.fileio.ExceptionProbe;

/**
 * Error reporter. Errors are passed to the installed exception probe, if any: the probe registry binds it
 * into the static field probe, as into a callee class (ExceptionProbe's override target).
 */
public class ErrorReporter {

    public static ExceptionProbe probe;

    static void reportError(Throwable t) {
        try {
            // Copying to a local keeps a concurrent reset to null from failing between the check
            // and the call.
            ExceptionProbe reporter = ErrorReporter.probe;
            if (reporter != null){
                reporter.recordException(t);
            }
        } catch (Throwable t2) {
            t2.printStackTrace();
        }
    }

}
