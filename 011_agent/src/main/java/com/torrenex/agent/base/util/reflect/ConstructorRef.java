package com.torrenex.agent.base.util.reflect;

import java.lang.reflect.Constructor;

/**
 * The result of a lookup of a constructor through {@link Reflect}: holds null if it was not found.
 */
public class ConstructorRef {
    public final Constructor value;

    public ConstructorRef(Constructor value) {
        this.value = value;
    }
}
