/*
 * Logs intercepted method calls to TraceLog.out. The constructor wraps a StackTraceListener in
 * ProbeTrigger; the listener prints a block with class, method, signature, receiver and arguments
 * on entry, the return value on normal exit, and the throwable on exceptional exit. With
 * printStackTrace set, the entry block also holds the current call stack.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.ProbeContext;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.trigger.TraceLog;
import com.torrenex.agent.xml.ConfigNode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class StackTraceTrigger extends ProbeTrigger {
    
    public StackTraceTrigger(ConfigNode node) {
        // printStackTrace is false when the attribute is absent.
        super(new StackTraceListener(node.getBooleanAttribute("printStackTrace", false)));
    }
    
    private static class StackTraceListener extends AbstractInterceptor {
        private boolean printStackTrace;
        
        public StackTraceListener(boolean flag) {
            printStackTrace = flag;
        }
        
        @Override
        public void beforeCall(ProbeContext context, Object object, Class clazz, String className, String methodName,
                String signature, Object args[]) {
            TraceLog.out.println("trigger method enter:");
            TraceLog.out.println("  declaringClass " + className);
            TraceLog.out.println("  methodName " + methodName);
            TraceLog.out.println("  methodSignature " + signature);
            TraceLog.out.println("  object " + object);
            // Arrays.asList renders the arguments as a bracketed list, e.g. [a, b].
            TraceLog.out.println("  parameters " + Arrays.asList(args));
            if(printStackTrace) {
                TraceLog.out.println("  stack trace: ");
                StringWriter sw = new StringWriter();
                (new Exception("Stack trace")).printStackTrace(new PrintWriter(sw, true));
                TraceLog.out.print(sw.toString());
            }
            // Only entry blocks end with a blank line; exit and exception blocks do not.
            TraceLog.out.println();
        }
        
        @Override
        public void onReturn(ProbeContext context, Class clazz, String className, String methodName, String signature, Object returnValue) {
            TraceLog.out.println("trigger method exit:");
            TraceLog.out.println("  declaringClass " + className);
            TraceLog.out.println("  methodName " + methodName);
            TraceLog.out.println("  methodSignature " + signature);
            // String concatenation prints a null return value as "null".
            TraceLog.out.println("  return value " + returnValue);
        }
        
        @Override
        public void onThrow(ProbeContext context, Class clazz, String className, String methodName, String signature, Throwable throwable) {
            TraceLog.out.println("trigger method exception exit:");
            TraceLog.out.println("  declaringClass " + className);
            TraceLog.out.println("  methodName " + methodName);
            TraceLog.out.println("  methodSignature " + signature);
            TraceLog.out.println("  throwable " + throwable);
        }
        
        @Override
        public InterceptionMethod[] openScope() {
            return null;
        }
    }
}
