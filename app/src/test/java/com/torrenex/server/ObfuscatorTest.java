package com.torrenex.server;

import com.torrenex.common.security.PasswordCodec;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ObfuscatorTest {
    private static final String LAUNCHER = "install4j.com.torrenex.server.Helper";

    record Run(int status, String output) {
    }

    static Run obfuscate(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), LAUNCHER));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Run(process.exitValue(), new String(process.getInputStream().readAllBytes()).trim());
    }

    @Test
    void printsObfuscatedFormThatDecodesToThePassword() throws Exception {
        Run run = obfuscate("s3cret pass");
        assertEquals(0, run.status());
        assertTrue(run.output().startsWith("OBF:"), run.output());
        assertEquals("s3cret pass", PasswordCodec.decode(run.output()));
        assertEquals("plain", PasswordCodec.decode("plain"));
    }

    @Test
    void wrongArgumentCountPrintsUsage() throws Exception {
        for (String[] args : new String[][] {{}, {"a", "b"}}) {
            Run run = obfuscate(args);
            assertEquals(1, run.status());
            assertEquals("usage: torrenex_obfuscate <password>", run.output());
        }
    }
}
