/*
 * Runs compiled user scripts around intercepted method calls, with separate enter, exit and
 * exception hooks. The constructor passes three compiled class names to a ScriptListener, which
 * ProbeTrigger wraps as the probe. On each call, scriptsFor takes the class loader of the
 * intercepted class, reuses or builds the CompiledScripts for that loader, and the matching hook,
 * when present, runs with the call's data. Script classes are created through
 * TriggerManager.newScript, and errors are printed to TraceLog.out rather than thrown.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.ProbeContext;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.trigger.TraceLog;
import com.torrenex.agent.trigger.TriggerManager;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.util.ConfigKeys;
import com.torrenex.agent.util.Script;
import com.torrenex.agent.core.util.collections.SynchronizedMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

public class ScriptTrigger extends ProbeTrigger {
    public ScriptTrigger(ConfigNode node) {
        // Each name comes from ConfigKeys for one script attribute; a null or empty name later
        // leaves that hook null, so it is skipped.
        super(new ScriptListener(ConfigKeys.getCompiledClassName(node, "enterScript"), ConfigKeys.getCompiledClassName(node,
                        "exitScript"), ConfigKeys.getCompiledClassName(node, "exceptionScript")));
    }
    
    private static class ScriptListener extends AbstractInterceptor {
        
        /**
         * The three scripts loaded for one class loader; any of them may be null.
         */
        private static class CompiledScripts {
            Script enter;
            Script exit;
            Script exception;
            
            private CompiledScripts(Script enter, Script exit, Script exception) {
                this.enter = enter;
                this.exit = exit;
                this.exception = exception;
            }
            
        }
        
        private String enterScript;
        private String exitScript;
        private String exceptionScript;
        /**
         * Keyed by the intercepted class's loader so script classes resolve against it; values are
         * weak references, so an entry can be cleared by the GC and is then rebuilt on next use.
         */
        private Map<ClassLoader, WeakReference<CompiledScripts>> scriptCache =
            Collections.synchronizedMap(new SynchronizedMap());
            
        public ScriptListener(String enter, String exit, String exception) {
            enterScript = enter;
            exitScript = exit;
            exceptionScript = exception;
        }
        
        @Override
        public void beforeCall(ProbeContext context, Object object, Class clazz, String className, String methodName, String signature,
                        Object args[]) {
            try {
                CompiledScripts compiledScripts = scriptsFor(clazz);
                if(compiledScripts.enter != null) {
                    // Example: a call with arguments a and b gives {object, a, b}; with null args
                    // the array is just {object}.
                    Object scriptArgs[] = new Object[1 + (args != null ? args.length : 0)];
                    scriptArgs[0] = object;
                    if(args != null)
                        System.arraycopy(args, 0, scriptArgs, 1, args.length);
                    compiledScripts.enter.execute(scriptArgs);
                }
            } catch(Throwable throwable) {
                // Any failure, while loading or in the script, is printed here and not rethrown.
                throwable.printStackTrace(TraceLog.out);
            }
        }
        
        @Override
        public void onReturn(ProbeContext context, Class clazz, String className, String methodName, String signature, Object newValue) {
            try {
                CompiledScripts compiledScripts = scriptsFor(clazz);
                // The exit script gets a one-element array holding the return value.
                if(compiledScripts.exit != null)
                    compiledScripts.exit.execute(new Object[] { newValue });
            } catch(Throwable throwable) {
                throwable.printStackTrace(TraceLog.out);
            }
        }
        
        @Override
        public void onThrow(ProbeContext context, Class clazz, String className, String methodName, String signature, Throwable throwable) {
            try {
                CompiledScripts compiledScripts = scriptsFor(clazz);
                // The exception script gets a one-element array holding the thrown throwable.
                if(compiledScripts.exception != null)
                    compiledScripts.exception.execute(new Object[] { throwable });
            } catch(Throwable throwable1) {
                throwable1.printStackTrace(TraceLog.out);
            }
        }
        
        @Override
        public InterceptionMethod[] openScope() {
            return null;
        }
        
        private CompiledScripts scriptsFor(Class clazz) {
            ClassLoader classloader = null;
            // Bootstrap classes report a null loader; those and a null clazz fall back to the
            // system loader, which is then also the cache key.
            if(clazz != null)
                classloader = clazz.getClassLoader();
            if(classloader == null)
                classloader = ClassLoader.getSystemClassLoader();
            CompiledScripts compiledScripts = null;
            Reference reference = (Reference)scriptCache.get(classloader);
            if(reference != null)
                compiledScripts = (CompiledScripts) reference.get();
            if(compiledScripts == null) {
                compiledScripts = new CompiledScripts(loadScript(enterScript, classloader), loadScript(exitScript, classloader),
                    loadScript(exceptionScript, classloader));
                // Only a weak reference is cached; the local variable keeps the scripts alive for
                // the rest of this call.
                scriptCache.put(classloader, new WeakReference(compiledScripts));
            }
            return compiledScripts;
        }
        
        private Script loadScript(String s1, ClassLoader classloader) {
            // Returns null for a missing name or, after printing the error, for a failed load, so
            // one bad script disables only its own hook.
            if(s1 == null || s1.length() == 0)
                return null;
            
            try {
                return TriggerManager.newScript(s1, classloader);
            } catch(Throwable throwable) {
                TraceLog.out.println("Could not load script " + s1);
                throwable.printStackTrace(TraceLog.out);
            }
            return null;
        }
    }
    
}
