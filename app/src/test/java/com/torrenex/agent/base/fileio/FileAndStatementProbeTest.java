package com.torrenex.agent.base.fileio;

import com.datastax.driver.core.SimpleStatement;
import com.torrenex.agent.base.callee.context.Cassandra3ContextImpl;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.probe2.ProbeRig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The file probe's hooks of opening, writing and closing a real file, and the Cassandra probe's hooks of a
 * driver 3 session's execute with the driver's own statement.
 */
class FileAndStatementProbeTest {
    @TempDir
    Path dir;

    @Test
    void fileIsOpenedWrittenAndClosedAsOneFileObject() throws Exception {
        FileIoInterceptor probe = new FileIoInterceptor();
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "Files");
        File file = dir.resolve("orders.log").toFile();
        byte[] bytes = "order 7\n".getBytes(StandardCharsets.UTF_8);

        FileOutputStream out = new FileOutputStream(file);
        probe.recordOpenKind2(out, file.getPath());
        probe.beginWrite3(out);
        out.write(bytes);
        probe.recordWriteBytes(out, bytes);
        probe.endWrite3();
        probe.recordFileClose(out);
        out.close();

        List<String> events = new ArrayList<>();
        for (RecordEvent event : recorder.events) {
            events.add(event.getType() + " " + ProbeRig.Recorder.nameOf(event.getDescriptor()) + " " + event.getFlags());
        }
        assertEquals(List.of("1 orders.log 0", "11 orders.log 8", "2 orders.log 0"), events);
    }

    @Test
    void cassandraStatementIsRecordedWithItsQuery() {
        AverageSizeInterceptor probe = new AverageSizeInterceptor();
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "Cassandra");

        // Session.execute's entry and exit
        probe.recordExecution(0, Cassandra3ContextImpl.INSTANCE, new SimpleStatement("select * from orders where id = 7"));
        probe.endExecution();

        assertEquals(1, recorder.events.size());
        assertEquals("select * from orders where id = 7", ProbeRig.Recorder.nameOf(recorder.events.get(0).getDescriptor()));
        long[] telemetry = new long[2];
        probe.fillTelemetryData(null, telemetry);
        assertEquals(1, telemetry[0]);
    }
}
