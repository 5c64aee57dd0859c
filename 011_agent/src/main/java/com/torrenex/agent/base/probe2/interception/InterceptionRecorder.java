package com.torrenex.agent.base.probe2.interception;

import com.torrenex.agent.base.ProbeBackend;

/**
 * What an interception asks of the recorder of its probe, beyond recording: whether detailed or
 * filtered recording is on, the current thread's backend, and errors of reflective calls.
 */
public interface InterceptionRecorder {

    boolean isDetailedRecording();

    boolean isFilteredEnabled();

    ProbeBackend currentTime();

    void rethrowError(Throwable ex) throws Throwable;
}
