/*
 * Registers native methods for a class through register0, first running an optional initializer
 * hook. A nonzero result code becomes a RuntimeException naming the class, type id and code.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.marker.NativeBinding;

@NativeBinding
public class NativeAgentMethods {
    
    public static volatile Initializer INITIALIZER;

    private static native int register0(Class<?> clazz, int type);

    public static void register(Class<?> clazz, int type) {
        // The field is read once into a local, so a concurrent change to null between the check
        // and the call cannot cause a NullPointerException.
        Initializer i = INITIALIZER;
        if (i != null) {
            i.initialize();
        }
        int res = register0(clazz, type);
        if (res != 0) {
            throw new RuntimeException("could not register methods for " + clazz + ", id " + type + ", code " + res);
        }
    }
    
    public static interface Initializer {
        
        public void initialize();
        
    }
    
}
