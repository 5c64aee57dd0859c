package com.torrenex.agent.base.probe3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrenex.agent.base.descriptors.TelemetryDescriptor;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.TelemetryFiller;
import com.torrenex.agent.base.probe2.custom.classpath.ProbeClassPath;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Custom probes: found on the probe class path by their telemetry methods, and registered from the
 * names the agent is given, each reporting its telemetry values.
 */
public class CustomProbesTest {

	@TempDir
	Path dir;

	private static String property(String name) throws Exception {
		Field field = ProbeRegistry.class.getDeclaredField(name);
		field.setAccessible(true);
		return (String) field.get(null);
	}

	@Test
	public void customProbesReportTheirTelemetry() throws Exception {
		// the probe class path holds the probe and a class that is none
		for (Class<?> cls : new Class<?>[] {QueueTelemetry.class, CustomProbesTest.class}) {
			Path classFile = dir.resolve(cls.getName().replace('.', '/') + ".class");
			Files.createDirectories(classFile.getParent());
			try (InputStream in = cls.getResourceAsStream(cls.getSimpleName() + ".class")) {
				Files.write(classFile, in.readAllBytes());
			}
		}
		ProbeClassPath classPath = new ProbeClassPath(dir.toString(), Collections.<String>emptySet());
		assertEquals(Collections.singleton(QueueTelemetry.class.getName().replace('.', '/')), classPath.getProbes().keySet());

		// the probes named to the agent are registered from the class path of the application
		String names = property("CUSTOM_PROBES_PROPERTY");
		System.setProperty(names, QueueTelemetry.class.getName());
		try {
			List<ProbeContext> probes = ProbeRegistry.loadProbes();
			assertEquals(1, probes.size());
			ProbeContext probe = probes.get(0);
			assertEquals(QueueTelemetry.class.getName(), probe.getName());
			List<TelemetryDescriptor> columns = probe.getMetaData().getDescriptors();
			assertEquals("Queue length", columns.get(0).getName());
			assertEquals("Load", columns.get(1).getName());
			long[] values = new long[2];
			((TelemetryFiller) probe.getTarget()).fillTelemetryData(probe, values);
			assertArrayEquals(new long[] {7, 2}, values);
		} finally {
			System.clearProperty(names);
		}
	}
}
