package com.torrenex.agent.base.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.torrenex.agent.base.ScriptedContextCallback;
import com.torrenex.agent.base.session.SessionLoader;

import java.io.InputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The profiler's triggers as the session loader configures them from the session that the native
 * library hands over; where the library would report VM death or sample CPU and heap, the test calls
 * the methods it calls.
 */
public class TriggersTest {

	@TempDir
	Path dir;

	private Path load(int id, String triggers) throws Exception {
		Path log = dir.resolve("triggers" + id + ".log");
		// each test starts as a new VM would: its session is the first one loaded
		SessionLoader.loaded = false;
		ThresholdRegistry.reset();
		String config = "<config><sessions><session id='" + id + "'><triggers logTarget='file' logFile='" + log + "'>" + triggers
				+ "</triggers></session></sessions></config>";
		assertNotNull(SessionLoader.loadSession(id, null, config, null, null));
		return log;
	}

	private static String message(String text) {
		return "<printMessage message='" + text + "'/>";
	}

	private static String await(Path log, String text) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (System.nanoTime() < end) {
			String content = Files.exists(log) ? new String(Files.readAllBytes(log)) : "";
			if (content.contains(text)) {
				return content;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(text + " not in " + log);
	}

	@Test
	public void triggersFireTheirActions() throws Exception {
		Path log = load(1, "<jvmStart><actions>" + message("started") + "</actions></jvmStart>"
				+ "<timer offsetTime='0' offsetTimeUnit='s' intervalTime='1' intervalTimeUnit='s' count='2'><actions>" + message("tick")
				+ "</actions></timer>"
				+ "<jvmStop><actions>" + message("stopped") + "</actions></jvmStop>"
				+ "<heapThreshold threshold='80' minimumTime='0'><actions>" + message("heap high") + "<waitForFinish/>" + message("heap low")
				+ "</actions></heapThreshold>"
				+ "<cpuThreshold threshold='50' minimumTime='0'><actions>" + message("cpu high") + "</actions></cpuThreshold>"
				+ "<oom groupId='dumps'/><nonsense/>");
		await(log, "started");
		await(log, "tick\ntick");

		ThresholdRegistry.checkThresholds(90, 10);
		ThresholdRegistry.checkThresholds(20, 60);
		// the two triggers' actions run apart, so either may be written last
		await(log, "heap low");
		String thresholds = await(log, "cpu high");
		assertTrue(thresholds.contains("heap high") && thresholds.contains("heap low"));

		assertTrue(!thresholds.contains("stopped"));
		TriggerManager.fireJvmStop();
		await(log, "stopped");

		// the out-of-memory trigger has the VM write a heap dump; switched by its group
		HotSpotDiagnosticMXBean diagnostic = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
		TriggerManager.setTriggerGroupEnabled(true, "dumps");
		assertEquals("true", diagnostic.getVMOption("HeapDumpOnOutOfMemoryError").getValue());
		TriggerManager.setTriggerGroupEnabled(false, "dumps");
		assertEquals("false", diagnostic.getVMOption("HeapDumpOnOutOfMemoryError").getValue());
		assertThrows(IllegalArgumentException.class, () -> TriggerManager.setTriggerGroupEnabled(true, "none"));
	}

	@Test
	public void triggerGroupsSwitchByName() throws Exception {
		Path log = load(2, "<cpuThreshold groupId='watch' threshold='50' minimumTime='0' inhibitDuplicateTime='0'><actions>"
				+ message("watched") + "<waitForFinish/>" + message("calm") + "</actions></cpuThreshold>"
				+ "<cpuThreshold threshold='50' minimumTime='0' inhibitDuplicateTime='0'><actions>" + message("ungrouped")
				+ "</actions></cpuThreshold>");
		TriggerManager.setTriggerGroupEnabled(false, "watch");
		ThresholdRegistry.checkThresholds(-1, 70);
		String content = await(log, "ungrouped");
		assertTrue(!content.contains("watched"));
		ThresholdRegistry.checkThresholds(-1, 10);
		TriggerManager.setTriggerGroupEnabled(true, "watch");
		ThresholdRegistry.checkThresholds(-1, 70);
		await(log, "watched");
	}

	@Test
	public void localActions() throws Exception {
		byte[] script;
		try (InputStream in = ScriptedContextCallback.class.getResourceAsStream("ScriptedContextCallback.class")) {
			script = in.readAllBytes();
		}
		SessionLoader.addCompiledClass("ScriptedContextCallback", script);
		Path dump = dir.resolve("heap.hprof");
		long collections = gcCount();
		Path log = load(3, "<jvmStart><actions>"
				+ "<runScript><script compiledClassName='ScriptedContextCallback'/></runScript>"
				+ "<runGc/><hprofHeapdump file='" + dump + "' fullGc='false'/>"
				+ "<sleep time='1' timeUnit='s'/>" + message("slept") + "<waitForFinish/>" + message("not waiting")
				+ "</actions></jvmStart>");
		assertEquals("true", System.getProperty(ScriptedContextCallback.RAN_PROPERTY));
		assertTrue(gcCount() > collections);
		assertTrue(Files.size(dump) > 0);
		String content = await(log, "slept");
		assertTrue(content.indexOf("not waiting") < content.indexOf("slept"));
	}

	private static long gcCount() {
		long count = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			count += gc.getCollectionCount();
		}
		return count;
	}
}
