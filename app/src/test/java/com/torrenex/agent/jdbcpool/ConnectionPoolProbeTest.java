package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.base.probe2.ProbeRig;
import com.torrenex.agent.base.probe2.builtin.JdbcTrackingConfig;
import com.torrenex.agent.core.probe.ProbeState;

import org.h2.Driver;
import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The JDBC connection probe's handlers around H2's driver and connection pool: a connection opened and
 * closed, one handed out by the pool and never closed reported as unclosed, and a prepared statement
 * recorded with its parameters.
 */
class ConnectionPoolProbeTest {
    /**
     * As the agent's start does: the agent's jar is known, so the JDBC support that sees java.sql is defined
     * from it.
     */
    @BeforeAll
    static void agentJar() throws Exception {
        Path jar = Files.createTempFile("agent", ".jar");
        String entry = "com/torrenex/agent/base/fileio/JdbcSupport$JdbcApiSupport.class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                InputStream in = ConnectionPoolProbeTest.class.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new ZipEntry(entry));
            in.transferTo(out);
        }
        Agent.setAgentPath(jar.toString());
    }

    @Test
    void connectionsAreTrackedAndAnUnclosedOneIsReported() throws Exception {
        ConnectionPoolProbe probe = new ConnectionPoolProbe();
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "JDBC");
        JdbcTrackingConfig settings = new JdbcTrackingConfig();
        settings.setRecordParams(true);
        probe.setConfiguration(settings, ProbeState.ENABLED, false);
        // with the connections' history, as leak detection records it
        probe.setRecording(true, true, true);

        // opened by the driver, a statement with its parameters, closed
        Connection connection = new Driver().connect("jdbc:h2:mem:pool", new java.util.Properties());
        probe.onConnectionOpen(connection, Driver.class);
        PreparedStatement statement = connection.prepareStatement("select ? + ?");
        statement.setInt(2, 5);
        probe.recordInt(PreparedStatement.class, statement, 2, 5);
        statement.setInt(1, 7);
        probe.recordInt(PreparedStatement.class, statement, 1, 7);
        probe.startStatement(statement, "select ? + ?");
        try (ResultSet result = statement.executeQuery()) {
            result.next();
            assertEquals(12, result.getInt(1));
        }
        probe.endStatement(connection);
        probe.onRecord(Connection.class, connection);
        connection.close();

        // handed out by the pool and never closed
        JdbcConnectionPool pool = JdbcConnectionPool.create("jdbc:h2:mem:pool", "", "");
        Connection pooled = pool.getConnection();
        probe.onPoolRelease(pooled, JdbcConnectionPool.class);

        List<String> events = new ArrayList<>();
        for (RecordEvent event : recorder.events) {
            events.add(event.getType() + " " + ProbeRig.Recorder.nameOf(event.getDescriptor()));
        }
        assertEquals(List.of("1 jdbc:h2:mem:pool", "11 select ? + ? [1=7, 2=5]", "2 jdbc:h2:mem:pool"), events);

        // the snapshot's special data: the unclosed connection with its class, read back as the snapshot reads it
        List<BaseProbeEvent> unclosed = new ArrayList<>();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        probe.writeSpecialData(unclosed::add, probe.getMetaData(), new DataOutputStream(written),
                new RecordStore(), System.nanoTime() + ConnectionPoolProbe.unclosedCutoff);
        assertEquals(1, unclosed.size());
        assertEquals("jdbc:h2:mem:pool", ProbeRig.Recorder.nameOf(unclosed.get(0).getDescriptor()));
        ProbeRecords read = (ProbeRecords) probe.createProcessor(new DataInputStream(new ByteArrayInputStream(written.toByteArray())),
                null, new AdditionalDataPool(), 70);
        assertEquals(1, read.getEntries().size());
        assertEquals(pooled.getClass().getName(), read.getEntries().get(0).valueAt(0));
        pool.dispose();
    }
}
