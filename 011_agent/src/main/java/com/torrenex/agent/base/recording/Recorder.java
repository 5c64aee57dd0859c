package com.torrenex.agent.base.recording;

/**
 * The recorder that a probe registry hands its recordings to.
 */
public interface Recorder {
}
