package com.torrenex.agent.probe3;

import com.torrenex.agent.probe2.ProbeContext;

/**
 * A probe context with an additional invocation callback.
 */
public interface ProbeHandler extends ProbeContext {
   /**
    * Takes an instance, a category and an enabled flag. The return value depends on the
    * implementation.
    */
   public Object invokeProbe(Object instance, int category, boolean enabled);
}
