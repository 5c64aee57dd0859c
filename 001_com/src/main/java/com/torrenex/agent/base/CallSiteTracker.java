package com.torrenex.agent.base;

import com.torrenex.agent.base.interceptor.RequestSpec;

/**
 * Finds the call site of the current thread's call into a method, which a remote call carries along.
 */
public interface CallSiteTracker {

    /**
     * Null when the thread is in no such call.
     */
    RequestSpec find(String className, String methodName, boolean create);
}
