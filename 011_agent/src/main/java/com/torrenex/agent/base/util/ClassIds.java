package com.torrenex.agent.base.util;

import com.torrenex.agent.base.Agent;

/**
 * The ids that the native agent gives classes: their object tags.
 */
public class ClassIds {

    private ClassIds() {
    }

    public static long idOf(Class<?> clazz) {
        return Agent.getTag(clazz, true);
    }
}
