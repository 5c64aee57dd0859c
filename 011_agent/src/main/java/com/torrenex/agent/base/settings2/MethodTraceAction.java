/*
 * Logs method enter, exit and exception events to the trigger log. The constructor reads
 * printStackTrace from the config and hands a TraceListener to HandlerAction, so execute does
 * nothing and all output comes from the listener callbacks.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.trigger.MethodIdentifier;
import com.torrenex.agent.trigger.TraceLog;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.base.trigger.ActionDispatcher.InvocationListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Prints method invocations to the trigger log.
 */
public class MethodTraceAction extends HandlerAction {

    public final static boolean DEFAULT_PRINT_STACK_TRACE = false;

    /**
     * Creates the action. Reads the config data from the action node. Also constructs the
     * invocation listener that is called on a method call, method return, or method return by exception.
     *
     * @param node the config node with the action config data.
     */
    public MethodTraceAction(ConfigNode node) {
        super(new TraceListener(node.getBoolean("printStackTrace", DEFAULT_PRINT_STACK_TRACE)));
    }

    /**
     * Inner class that implements InvocationListener.
     */
    private static class TraceListener implements InvocationListener {
        private boolean printStackTrace;

        public TraceListener(boolean printStackTrace) {
            this.printStackTrace = printStackTrace;
        }

        @Override
        public void onInvocation(Class caller, MethodIdentifier methodRef, Object t, Object[] params) {
            TraceLog.out.println("trigger method enter:");
            printMethodInfo(methodRef);
            TraceLog.out.println("  object " + t);
            // A null parameter array prints as "[]", the same text an empty array gives through
            // Arrays.asList, so the two cases look alike in the log.
            TraceLog.out.println("  parameters " + (params != null ? Arrays.asList(params) : "[]"));
            if (printStackTrace) {
                TraceLog.out.println("  stack trace: ");
                StringWriter writer = new StringWriter();
                // The trace is taken from a new Exception that is never thrown, so the printed
                // frames start at onInvocation and run back through whatever call chain reached
                // it.
                new Exception("Stack trace").printStackTrace(new PrintWriter(writer, true));
                TraceLog.out.print(writer.toString());
            }
            // A blank line closes each enter record; exit and exception records end without one.
            TraceLog.out.println();
        }

        @Override
        public void onReturn(Class caller, MethodIdentifier methodRef, Object v) {
            TraceLog.out.println("trigger method exit:");
            printMethodInfo(methodRef);
            TraceLog.out.println("  return value " + v);
        }

        @Override
        public void onException(Class caller, MethodIdentifier methodRef, Throwable ex) {
            TraceLog.out.println("trigger method exception exit:");
            printMethodInfo(methodRef);
            TraceLog.out.println("  throwable " + ex);
        }

        private void printMethodInfo(MethodIdentifier methodRef) {
            // Slashes in the class name are turned into dots, so java/lang/String is printed as
            // java.lang.String.
            TraceLog.out.println("  declaringClass " + methodRef.getClassName().replace('/', '.'));
            TraceLog.out.println("  methodName " + methodRef.getMethodName());
            TraceLog.out.println("  methodSignature " + methodRef.getMethodSignature());
        }
    }
}
