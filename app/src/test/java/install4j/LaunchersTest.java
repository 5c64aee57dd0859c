package install4j;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The generated launchers hand the start on to their program's main class by name.
 */
class LaunchersTest {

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
