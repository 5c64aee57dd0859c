/*
 * Runs user scripts on method enter, return and exception. The constructor looks up three script
 * names and hands them to a ScriptInvocationListener, whose callbacks pick a class loader from the
 * calling class, load or reuse one CallbackSet per loader, and call the matching callback with the
 * global context store. Scripts are loaded lazily on the first event for a loader, not at
 * construction.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.callback.ArgsCallback;
import com.torrenex.agent.base.callback.ObjectCallback;
import com.torrenex.agent.base.callback.ThrowableCallback;
import com.torrenex.agent.trigger.MethodIdentifier;
import com.torrenex.agent.base.config.ConfigLookup;
import com.torrenex.agent.base.session.SessionLoader;
import com.torrenex.agent.trigger.TraceLog;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.base.trigger.ActionDispatcher.InvocationListener;
import com.torrenex.agent.base.util.Script;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A trigger action that installs enter, exit and throwable callbacks based on the submitted scripts.
 */
public class ScriptTriggerAction extends HandlerAction {

    /**
     * Creates the action. Reads the config data from the action node. Callback instances are cached per class loader.
     *
     * @param node the config node with the action config data.
     */
    public ScriptTriggerAction(ConfigNode node) {
        super(new ScriptInvocationListener(
            ConfigLookup.lookup(node, "enterScript"),
            ConfigLookup.lookup(node, "exitScript"),
            ConfigLookup.lookup(node, "exceptionScript")
        ));
    }

    private static class ScriptInvocationListener implements InvocationListener {

        private String enterScript;
        private String exitScript;
        private String exceptionScript;
        /**
         * Keys are held weakly by the WeakHashMap and values through WeakReference, so this cache
         * keeps neither a loader nor its callbacks alive.
         */
        private Map<ClassLoader, WeakReference<CallbackSet>> callbackCache;

        public ScriptInvocationListener(String enterScript, String exitScript, String exceptionScript) {
            callbackCache = Collections.synchronizedMap(new WeakHashMap<>());
            this.enterScript = enterScript;
            this.exitScript = exitScript;
            this.exceptionScript = exceptionScript;
        }

        @Override
        public void onInvocation(Class caller, MethodIdentifier methodRef, Object t, Object[] params) {
            // Any failure, whether loading a script or the callback itself throwing, is printed to
            // the trace log and not rethrown to the caller.
            try {
                CallbackSet callbacks = getCallbacks(caller);
                // A null callback means no enter script was configured or it failed to load, and
                // the event is then ignored.
                if (callbacks.argsCallback != null) {
                    callbacks.argsCallback.onInvokeArgs(GlobalContextStore.getInstance(), t, params);
                }
            } catch (Throwable th) {
                th.printStackTrace(TraceLog.out);
            }
        }

        @Override
        public void onReturn(Class caller, MethodIdentifier methodRef, Object v) {
            try {
                CallbackSet callbacks = getCallbacks(caller);
                if (callbacks.objectCallback != null) {
                    callbacks.objectCallback.onObject(GlobalContextStore.getInstance(), v);
                }
            } catch (Throwable t) {
                t.printStackTrace(TraceLog.out);
            }
        }

        @Override
        public void onException(Class caller, MethodIdentifier methodRef, Throwable ex) {
            try {
                CallbackSet callbacks = getCallbacks(caller);
                if (callbacks.throwableCallback != null) {
                    callbacks.throwableCallback.onThrowable(GlobalContextStore.getInstance(), ex);
                }
            } catch (Throwable t) {
                t.printStackTrace(TraceLog.out);
            }
        }

        private CallbackSet getCallbacks(Class caller) {
            // The scripts are loaded with the caller's loader, or with the system loader when the
            // caller is null or getClassLoader returns null for it.
            ClassLoader parent = null;
            if (caller != null) {
                parent = caller.getClassLoader();
            }
            if (parent == null) {
                parent = ClassLoader.getSystemClassLoader();
            }

            CallbackSet callbacks = null;
            // A missing entry and a cleared reference are treated alike. Since only the returned
            // local holds the set strongly, the garbage collector may clear it between events, and
            // the scripts are then instantiated again.
            Reference r = callbackCache.get(parent);
            if (r != null) {
                callbacks = (CallbackSet) r.get();
            }
            if (callbacks == null) {
                // The casts run before the put, so if a script does not implement the expected
                // callback interface, the ClassCastException reaches the caller's catch block,
                // nothing is cached, and the next event tries again.
                callbacks = new CallbackSet(
                    (ArgsCallback) loadScript(enterScript, parent),
                    (ObjectCallback) loadScript(exitScript, parent),
                    (ThrowableCallback) loadScript(exceptionScript, parent)
                );
                callbackCache.put(parent, new WeakReference<>(callbacks));
            }
            return callbacks;
        }

        private Script loadScript(String script, ClassLoader parent) {
            // A null or empty name means no script for this event. Load failures are logged and
            // also return null, so one failing script does not stop the other two from loading.
            if (script == null || script.length() == 0) {
                return null;
            }
            try {
                return SessionLoader.instantiate(script, parent);
            } catch (Throwable t) {
                TraceLog.out.println("Could not load script " + script);
                t.printStackTrace(TraceLog.out);
                return null;
            }
        }

        /**
         * Holds the three callbacks built for one class loader; any of them may be null.
         */
        private static class CallbackSet {
            ArgsCallback argsCallback;
            ObjectCallback objectCallback;
            ThrowableCallback throwableCallback;

            private CallbackSet(ArgsCallback argsCallback, ObjectCallback objectCallback, ThrowableCallback throwableCallback) {
                this.argsCallback = argsCallback;
                this.objectCallback = objectCallback;
                this.throwableCallback = throwableCallback;
            }
        }
    }

}
