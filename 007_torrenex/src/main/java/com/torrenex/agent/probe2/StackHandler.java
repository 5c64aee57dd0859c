/*
 * Config provider that processes a stack, given as an int array, with a Recorder.
 */
package com.torrenex.agent.probe2;

public interface StackHandler extends ConfigProvider {
    void handle(Recorder recorder, int[] stack);
}
