package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.ProbeRig;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.SocketException;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The class-load probe records a loaded class with its loader, the exception probe a thrown exception by
 * its kind, with the cause chain as its description while events are recorded.
 */
class ClassLoadAndExceptionProbeTest {
    @Test
    void classLoadIsRecordedWithItsLoader() {
        ClassLoadProbe probe = new ClassLoadProbe();
        // the registry's context without switching recording on: that switch is the native library's
        ProviderRegistry.setProvider(() -> ProbeRig.BACKEND);
        ProbeRig.Recorder recorder = (ProbeRig.Recorder) new ProbeContext("ClassLoader", ProbeRig.Recorder.class, probe, -5).getCollector();

        probe.recordClassLoad(ClassLoadAndExceptionProbeTest.class, getClass().getClassLoader());

        assertEquals(1, recorder.events.size());
        RecordEvent event = recorder.events.get(0);
        assertEquals(ClassLoadAndExceptionProbeTest.class.getName(), ProbeRig.Recorder.nameOf(event.getDescriptor()));
        assertEquals(1, recorder.nodes.size());
    }

    @Test
    void exceptionsAreRecordedByKindWithTheirCauses() {
        ExceptionProbe probe = new ExceptionProbe();
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "Exceptions");

        probe.recordException(new IOException("x", new SocketException("y")));
        probe.recordException(new IllegalStateException("z"));
        probe.recordException(new OutOfMemoryError());

        assertEquals(3, recorder.events.size());
        assertEquals(10, recorder.events.get(0).getType());
        assertEquals(11, recorder.events.get(1).getType());
        assertEquals(12, recorder.events.get(2).getType());
        assertEquals("java.io.IOException: x, caused by: java.net.SocketException: y",
                ProbeRig.Recorder.nameOf(recorder.events.get(0).getDescriptor()));
    }
}
