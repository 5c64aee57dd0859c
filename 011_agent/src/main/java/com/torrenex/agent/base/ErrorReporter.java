package com.torrenex.agent.base;

import com.torrenex.agent.base.fileio.ExceptionProbe;

/**
 * Error reporter. Errors are passed to the installed reporter, if any.
 */
public class ErrorReporter {

    public static ExceptionProbe reporter;

    static void reportError(Throwable t) {
        try {
            // Copying to a local keeps a concurrent reset to null from failing between the check
            // and the call.
            ExceptionProbe reporter = ErrorReporter.reporter;
            if (reporter != null){
                reporter.recordException(t);
            }
        } catch (Throwable t2) {
            t2.printStackTrace();
        }
    }

}
