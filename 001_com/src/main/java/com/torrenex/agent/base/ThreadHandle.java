package com.torrenex.agent.base;

/**
 * The type of a thread's manager as the native library hands it out (ThreadManager); nothing calls a member
 * through it.
 */
public interface ThreadHandle {
}
