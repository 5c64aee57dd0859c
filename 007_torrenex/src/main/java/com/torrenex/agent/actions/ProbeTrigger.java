/*
 * Base trigger holding a CalleeBase probe built around an Interceptor. The public constructor
 * instantiates the interceptor class named by className through the system class loader, while
 * subclasses pass one in; both paths use attach, which asks ProbeRegistry for a custom probe and
 * falls back to a ForwardingCallee. execute does nothing, the trigger reports itself as
 * background, and getProbe exposes the result.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.probe2.Interceptor;
import com.torrenex.agent.probe3.ProbeRegistry;
import com.torrenex.agent.cache.CalleeBase;
import com.torrenex.agent.cache.ForwardingCallee;
import com.torrenex.agent.xml.ConfigNode;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * 监控方法调用
 */

public class ProbeTrigger extends Trigger {
    
    /**
     * Stays null when className is absent or the class cannot be instantiated.
     */
    private CalleeBase probe;
    
    public ProbeTrigger(ConfigNode node) {
        final String className = node.getAttribute("className");
        if(className != null) {
            try {
                Interceptor probe2 =
                    (Interceptor)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Interceptor load() throws Exception {
                            return (Interceptor)Class.forName(className, true, ClassLoader
                                    .getSystemClassLoader()).newInstance();
                        }
                        
                        @Override
                        public Object run() throws Exception {
                            return load();
                        }
                    });
                    
                attach(probe2);
            } catch(PrivilegedActionException privilegedactionexception) {
                System.err.println("JProfiler> Could not instantiate probe " + className);
                System.err.println("JProfiler> " + privilegedactionexception);
            }
            
        }
    }
    
    private void attach(Interceptor probe2) {
        // The registry's probe is preferred; when it returns null the interceptor is wrapped in a
        // ForwardingCallee with argument 0.
        probe = ProbeRegistry.createCustomProbe(probe2);
        if(probe == null)
            probe = new ForwardingCallee(probe2, 0);
        
    }
    
    /**
     * Lets subclasses supply an interceptor directly, skipping the class lookup.
     */
    protected ProbeTrigger(Interceptor probe2) {
        attach(probe2);
    }
    
    /**
     * Intentionally empty: the behaviour lives in the interceptor behind probe.
     */
    @Override
    public void execute() {
    }
    
    public CalleeBase getProbe() {
        return probe;
    }
    
    @Override
    public boolean isBackground() {
        return true;
    }
    
}
