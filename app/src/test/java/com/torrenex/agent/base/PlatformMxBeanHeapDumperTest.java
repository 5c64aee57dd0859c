package com.torrenex.agent.base;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The in-process heap dump through the platform's diagnostic MXBean, which the agent's heap dumper finds among the
 * management interfaces.
 */
class PlatformMxBeanHeapDumperTest {
    @TempDir
    Path dir;

    @Test
    void dumpsTheHeapInHprofFormat() throws Exception {
        PlatformMxBeanHeapDumper dumper = new PlatformMxBeanHeapDumper();
        assertTrue(dumper.isHotSpotAvailable());
        Path file = dir.resolve("heap.hprof");
        dumper.dumpHeap(file.toString(), true);
        byte[] header = new byte[18];
        System.arraycopy(Files.readAllBytes(file), 0, header, 0, header.length);
        assertEquals("JAVA PROFILE 1.0.2", new String(header, StandardCharsets.US_ASCII));
        // the VM refuses to overwrite a dump
        assertThrows(Exception.class, () -> dumper.dumpHeap(file.toString(), true));
    }
}
