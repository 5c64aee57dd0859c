package com.welneria.framework.util;

import com.welneria.framework.util.PlatformHandler.PlatformRepresentation;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The platform helpers of 014_util and 003_com, on this machine and on the platforms their rules tell apart.
 */
class PlatformTest {

    @Test
    void answersForThisMachine() {
        String os = System.getProperty("os.name");
        String expected = os.startsWith("Windows") ? "windows" : os.startsWith("Linux") ? "linux" : os.startsWith("Mac") ? "macos" : null;
        assertEquals(expected, PlatformUtil.getOsDescriptor());
        assertEquals(expected, Platform.getCurrentPlatform().getOSDescriptor());
        assertEquals(System.getenv("PATH"), PlatformHandler.getEnvVariables().getProperty("PATH"));
        assertTrue(PlatformUtil.isOnFixedDrive(new File(System.getProperty("java.io.tmpdir"))));
        if (expected.equals("linux")) {
            assertEquals("LD_LIBRARY_PATH", PlatformHandler.getLibraryEnvVarName());
            assertEquals("libx.so", PlatformHandler.getLibraryName("x"));
            assertNull(PlatformUtil.getJDKRoot());
            assertTrue(Arrays.asList(PlatformHandler.getVMRoots()).contains(new File("/usr")));
            assertArrayEquals(new String[]{"xterm", "-hold", "-e", "ls"}, PlatformUtil.getTerminalExecution("ls"));
            if (PlatformHandler.OS_ARCH.equals("amd64")) {
                assertEquals("linux-x64", PlatformHandler.getPlatformDescriptor(true));
                assertEquals(Platform.LINUX_X86, Platform.getCurrentPlatform());
            }
        }
    }

    @Test
    void platformsAreToldApart() {
        Object[][] rows = {
                {"Windows 11", "amd64", "", Platform.WINDOWS},
                {"Linux", "arm", "gnueabi", Platform.LINUX_ARM},
                {"Linux", "arm", "gnueabihf", Platform.LINUX_ARMHF},
                {"Linux", "ppc64", "", Platform.LINUX_PPC},
                {"SunOS", "sparcv9", "", Platform.SOLARIS_SPARC},
                {"SunOS", "amd64", "", Platform.SOLARIS_X86},
                {"HP-UX", "PA_RISC2.0W", "", Platform.HPUX_PARISC},
                {"HP-UX", "IA64N", "", Platform.HPUX_IA64},
                {"Mac OS X", "aarch64", "", Platform.MACOS},
                {"Plan 9", "mips", "", null},
        };
        for (Object[] row : rows) {
            PlatformRepresentation representation = new PlatformRepresentation((String) row[0], (String) row[1], "1", (String) row[2]);
            assertEquals(row[3], Platform.getPlatform(representation), Arrays.toString(row));
        }
        assertEquals(Platform.LINUX_X86, Platform.findByDescriptor("linux-x64"));
        assertEquals(Platform.SOLARIS_SPARC, Platform.findByOs("solaris"));
        assertNull(Platform.findByDescriptor("vms"));
    }
}
