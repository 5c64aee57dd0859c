/*
 * Forwards instrumented method events (before call, return and throw) to the action dispatchers
 * registered for the called method. Loading works in two phases: loadMethodTriggers and addTrigger
 * append dispatchers to a pending map, and commit then swaps that map in as the active map read by
 * the event callbacks. reset throws away both maps. Each callback builds its lookup key by
 * overwriting a key object kept per thread, so no key is allocated per event. The active map is
 * volatile, so a map swapped in on the loading thread becomes visible to threads reporting events.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.appserver.DelegatingHook;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.ProbeContext;
import com.torrenex.agent.util.ConfigKeys;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * Class which dispatches instrumented method events to the listeners
 * defined in triggers.
 */
public class TriggerRegistry extends DelegatingHook {
    /* Singleton */
    private static TriggerRegistry instance = new TriggerRegistry();
    
    /** @return singleton instance */
    public static TriggerRegistry getInstance() {
        return instance;
    }
    
    /* -----------------------------------------------------------
     * I N S T A N C E   M E M B E R S
     * -----------------------------------------------------------
     */
    
    /* Mapping of MethodIdentifier instances to arrays of listeners */
    private volatile HashMap<MethodIdentifier,ActionDispatcher[]> activeListeners  = new HashMap<MethodIdentifier,ActionDispatcher[]>();
    /**
     * Only loadMethodTriggers and addTrigger write to this map, and the event callbacks never read
     * it; listeners added here get no events until commit runs.
     */
    private HashMap<MethodIdentifier,ActionDispatcher[]> pendingListeners = new HashMap<MethodIdentifier,ActionDispatcher[]>();
    
    /* Thread local MethodIdentifier */
    private ThreadLocal<MethodIdentifier> currentKey = new ThreadLocal<MethodIdentifier>() {
        // Each thread gets one mutable key that is reused for every lookup and overwritten before
        // each use.
        protected MethodIdentifier newKey() {
            return new MethodIdentifier();
        }

        @Override
        protected MethodIdentifier initialValue() {
            return newKey();
        }
    };
    
    /* -----------------------------------------------------------
     * C O N S T R U C T O R
     * -----------------------------------------------------------
     */

    /** Constructor */
    private TriggerRegistry() {
    }

    /**
     * Clears all active and pending listeners.
     */
    public void reset() {
        // The maps are replaced rather than cleared, so a callback that already read the old
        // active map still sees it unchanged.
        activeListeners  = new HashMap<MethodIdentifier,ActionDispatcher[]>();
        pendingListeners = new HashMap<MethodIdentifier,ActionDispatcher[]>();
    }
    
    public InterceptionMethod[] openScope() {
        return null;
    }
    
    @Override
    public void beforeCall(
            ProbeContext context,
            Object classObject,
            Class callerClass,
            String calleeClassName, 
            String calleeMethodName, 
            String calleeMethodSig, 
            Object[] calleeMethodArgs) 
    {
        // Lookup depends on MethodIdentifier's equals and hashCode treating a key set from these
        // three strings as equal to the keys built from the configured method nodes.
        MethodIdentifier key = currentKey.get();
        key.set(calleeClassName, calleeMethodName, calleeMethodSig);
        // The volatile field is read once per event, so a commit that happens during the loop does
        // not change the listeners this call sees.
        ActionDispatcher[] listeners = activeListeners.get(key);
        if (listeners != null) {
            // Listeners run in the order they were registered for this method, because each
            // registration appends to the end of the array.
            for (ActionDispatcher listener : listeners) {
                listener.beforeCall(
                        context,
                        classObject,
                        callerClass,
                        calleeClassName,
                        calleeMethodName,
                        calleeMethodSig,
                        calleeMethodArgs);
            }
        }
    }

    @Override
    public void onReturn(
            ProbeContext context, 
            Class callerClass, 
            String calleeClassName, 
            String calleeMethodName, 
            String calleeMethodSig, 
            Object calleeMethodReturnValue) 
    {
        // Uses the same key reuse and lookup as beforeCall.
        MethodIdentifier key = currentKey.get();
        key.set(calleeClassName, calleeMethodName, calleeMethodSig);
        ActionDispatcher[] listeners = activeListeners.get(key);
        if (listeners != null) {
            for (ActionDispatcher listener : listeners) {
                listener.onReturn(
                        context,
                        callerClass,
                        calleeClassName,
                        calleeMethodName,
                        calleeMethodSig,
                        calleeMethodReturnValue);
            }
        }
    }

    @Override
    public void onThrow(
            ProbeContext context, 
            Class callerClass, 
            String calleeClassName, 
            String calleeMethodName, 
            String calleeMethodSig, 
            Throwable calleeThrown)
    {
        // Uses the same key reuse and lookup as beforeCall.
        MethodIdentifier key = currentKey.get();
        key.set(calleeClassName, calleeMethodName, calleeMethodSig);
        ActionDispatcher[] listeners = activeListeners.get(key);
        if (listeners != null) {    
            for (ActionDispatcher listener : listeners) {
                listener.onThrow(
                        context,
                        callerClass,
                        calleeClassName,
                        calleeMethodName,
                        calleeMethodSig,
                        calleeThrown);
            }
        }
    }

    /*------------------------------------------------------------
     * T R I G G E R   A S S E M B L Y   M E T H O D S
     *------------------------------------------------------------
     */

    /**
     * Creates a method trigger and adds its listener as pending
     * for all configured methods.
     */
    public Trigger loadMethodTriggers(ConfigNode triggerNode)
        throws IOException
    {
        MethodInterceptTrigger trigger = new MethodInterceptTrigger(triggerNode);
        Vector methodNodes = ConfigKeys.findRequiredElement(triggerNode, "methods").getChildren();
        // The trigger's dispatcher is appended once for each method node, so a method listed twice
        // gets the dispatcher twice.
        for (int i=0; i<methodNodes.size(); i++) {
            ConfigNode methodNode = (ConfigNode) methodNodes.get(i);
            MethodIdentifier key = new MethodIdentifier(methodNode);
            ActionDispatcher[] oldArray = pendingListeners.get(key);
            ActionDispatcher[] newArray;
            if (oldArray == null) {
                newArray = new ActionDispatcher[] {
                        trigger.getDispatcher()
                };
            } 
            else {
                // Each append builds a new array one element longer instead of growing the old
                // one. For example, two existing listeners become a three-element array with the
                // new dispatcher at index 2.
                newArray = new ActionDispatcher[oldArray.length+1];
                System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
                newArray[oldArray.length] = trigger.getDispatcher();
            }
            pendingListeners.put(key, newArray);
        }
        return trigger;
    }

    /**
     * Adds a pending listener for the given methods which forwards
     * events to the given probe handle.
     */
    public Trigger addTrigger(Collection<MethodIdentifier> methods, boolean methodCall, CalleeProbe probeHandle) 
        throws IOException
    {
        // A single listener serves all the given methods. TriggerLoader passes the probe's
        // ignore-recursive-calls flag as methodCall.
        ActionDispatcher listener = new ActionDispatcher(probeHandle, methodCall);
        for (MethodIdentifier key : methods) {
            ActionDispatcher[] oldArray = pendingListeners.get(key);
            ActionDispatcher[] newArray;
            if (oldArray == null) {
                newArray = new ActionDispatcher[] {
                        listener
                };
            } 
            else {
                newArray = new ActionDispatcher[oldArray.length+1];
                System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
                newArray[oldArray.length] = listener;
            }
            pendingListeners.put(key, newArray);
        }
        // The returned trigger wraps the same listener that was registered for every method.
        return new MethodInterceptTrigger(listener);
    }

    /**
     * Makes the pending listeners active.
     */
    public void commit() {
        // TriggerLoader calls this after triggers, probes, split and complexity configuration are
        // loaded. The new pending map starts empty, so the next load must add every listener
        // again.
        activeListeners = pendingListeners;
        pendingListeners = new HashMap<MethodIdentifier,ActionDispatcher[]>();
    }
}
