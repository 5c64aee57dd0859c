package com.torrenex.agent.base.probe2.context.web;

import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.probe2.ProbeRegistry;

/**
 * Creates the value describers of the named classes (compiled user scripts) from a class loader.
 */
public class ClassResolver {

    /**
     * A class that cannot be loaded or created leaves its slot null.
     */
    public static ValueDescriber[] resolve(String[] names, ClassLoader loader) {
        ValueDescriber[] describers = new ValueDescriber[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                describers[i] = (ValueDescriber) Class.forName(names[i], true, loader).getDeclaredConstructor().newInstance();
            } catch (Throwable t) {
                ProbeRegistry.handleThrowable(t);
            }
        }
        return describers;
    }
}
