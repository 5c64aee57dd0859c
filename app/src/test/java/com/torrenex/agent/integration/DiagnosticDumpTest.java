package com.torrenex.agent.integration;

import com.torrenex.agent.result.HistogramEntry;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Heap histogram and thread dump of the own VM, through the VM's diagnostic commands; a native agent that
 * is not there is not loaded.
 */
class DiagnosticDumpTest {

    @Test
    void histogramAndThreadDumpOfTheOwnVm() throws Exception {
        List<HistogramEntry> histogram = DiagnosticDump.readHeapHistogram();
        assertTrue(histogram.stream().anyMatch(e -> e.getClassName().equals("java.lang.String") && e.getInstances() > 0 && e.getBytes() > 0),
                String.valueOf(histogram.size()));

        DiagnosticDump.DumpBuffer dump = DiagnosticDump.threadDump();
        String text = new String(dump.bytes(), 0, dump.size(), StandardCharsets.UTF_8);
        assertTrue(text.contains("\"" + Thread.currentThread().getName() + "\""), text);
        assertTrue(text.contains("DiagnosticDumpTest.histogramAndThreadDumpOfTheOwnVm"), text);
    }

    @Test
    void missingAgentLibraryIsNotLoaded() {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        assertFalse(AgentAttacher.loadAgent(new File(dir, "no-such-agent.so").getAbsolutePath(), dir, "port=1"));
    }
}
