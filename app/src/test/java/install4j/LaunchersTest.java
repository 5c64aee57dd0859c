package install4j;

import com.torrenex.common.security.PasswordCodec;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The generated launchers hand the start on to their program's main class by name.
 */
class LaunchersTest {

    @Test
    void obfuscatorLauncherRunsTheObfuscator() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            install4j.com.torrenex.server.Helper.main(new String[]{"s3cret"});
        } finally {
            System.setOut(saved);
        }
        String obfuscated = out.toString().trim();
        assertTrue(obfuscated.startsWith("OBF:"), obfuscated);
        assertEquals("s3cret", PasswordCodec.decode(obfuscated));
    }

    @Test
    void installerApplicationsAreHandedOnToTheRuntimeByName() {
        // The installer runtime's own application class is part of the host, which is not here.
        for (Runnable launcher : new Runnable[]{() -> App1042544192Id124.main(new String[0]), () -> App1042544192Id406.main(new String[0])}) {
            NoClassDefFoundError error = assertThrows(NoClassDefFoundError.class, launcher::run);
            assertInstanceOf(ClassNotFoundException.class, error.getCause());
            assertEquals("com.install4j.runtime.installer.Application", error.getCause().getMessage());
        }
    }
}
